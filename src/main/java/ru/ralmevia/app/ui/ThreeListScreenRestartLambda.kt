package ru.ralmevia.app.ui

import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier

/**
 * Stores one ThreeListScreen call for replay. The lists, texts and flags are interleaved rather
 * than grouped by type, so field order must mirror the target's parameters exactly.
 */
class ThreeListScreenRestartLambda(
    val modifier: Modifier,
    val firstList: List<*>,
    val firstText: String,
    val secondList: List<*>,
    val firstFlag: Boolean,
    val thirdList: List<*>,
    val secondText: String,
    val secondFlag: Boolean,
    val firstCallback: Function1<*, *>,
    val secondCallback: Function0<*>,
    val thirdCallback: Function1<*, *>,
    val fourthCallback: Function1<*, *>,
    val fifthCallback: Function2<*, *, *>,
    val sixthCallback: Function1<*, *>,
    val seventhCallback: Function0<*>,
    val changed: Int,
    val defaults: Int,
) : Function2<Composer, Int, Unit> {
    /**
     * The seven callbacks have mixed arities. Keeping their positions aligned with
     * restartThreeListScreen matters more than their names.
     */
    override fun invoke(composer: Composer, flags: Int) {
        return RalmeviaAppKt.restartThreeListScreen(this.modifier, this.firstList, this.firstText, this.secondList, this.firstFlag, this.thirdList, this.secondText, this.secondFlag, this.firstCallback, this.secondCallback, this.thirdCallback, this.fourthCallback, this.fifthCallback, this.sixthCallback, this.seventhCallback, this.changed, this.defaults, composer, flags)
    }
}
