package ru.ralmevia.app.ui

import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier

/**
 * Holds every argument of one TwoListScreen call so the same call can be run again when Compose
 * recomposes it. Values are fixed at construction, so each rerun reuses them.
 */
class TwoListScreenRestartLambda(
    val modifier: Modifier,
    val firstList: List<*>,
    val firstFlag: Boolean,
    val secondList: List<*>,
    val firstText: String,
    val secondFlag: Boolean,
    val secondText: String,
    val firstCallback: (Long) -> Unit,
    val secondCallback: () -> Unit,
    val thirdCallback: (Boolean) -> Unit,
    val fourthCallback: (String) -> Unit,
    val fifthCallback: () -> Unit,
    val sixthCallback: () -> Unit,
    val changed: Int,
    val defaults: Int,
) : Function2<Composer, Int, Unit> {
    /**
     * The arguments go out in constructor order, which must match the restartTwoListScreen
     * parameter list. Changed and defaults follow the arguments, and the new composer and flags
     * come last.
     */
    override fun invoke(composer: Composer, flags: Int) {
        return RalmeviaAppKt.restartTwoListScreen(this.modifier, this.firstList, this.firstFlag, this.secondList, this.firstText, this.secondFlag, this.secondText, this.firstCallback, this.secondCallback, this.thirdCallback, this.fourthCallback, this.fifthCallback, this.sixthCallback, this.changed, this.defaults, composer, flags)
    }
}
