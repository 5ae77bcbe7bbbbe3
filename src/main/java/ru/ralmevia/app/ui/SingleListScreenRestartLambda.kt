package ru.ralmevia.app.ui

import androidx.compose.runtime.Composer

/**
 * Replay holder for SingleListScreen. It takes no Modifier, so the argument list starts with a
 * flag and the two no-argument callbacks.
 */
class SingleListScreenRestartLambda(
    val firstFlag: Boolean,
    val firstCallback: Function0<*>,
    val secondCallback: Function0<*>,
    val items: List<*>,
    val thirdCallback: Function1<*, *>,
    val secondFlag: Boolean,
    val thirdFlag: Boolean,
    val text: String,
    val changed: Int,
    val defaults: Int,
) : Function2<Composer, Int, Unit> {
    /**
     * Forwards the stored values, then the changed and defaults masks, then the composer and flags
     * supplied by the recomposition.
     */
    override fun invoke(composer: Composer, flags: Int) {
        return RalmeviaAppKt.restartSingleListScreen(this.firstFlag, this.firstCallback, this.secondCallback, this.items, this.thirdCallback, this.secondFlag, this.thirdFlag, this.text, this.changed, this.defaults, composer, flags)
    }
}
