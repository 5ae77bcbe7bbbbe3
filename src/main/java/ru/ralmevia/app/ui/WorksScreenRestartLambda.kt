package ru.ralmevia.app.ui

import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier
import ru.ralmevia.app.model.WorksFilter

/**
 * Stores the arguments of one WorksScreen call for replay on recomposition. Callbacks are kept as
 * raw function types, so their parameter types are not checked here.
 */
class WorksScreenRestartLambda(
    val modifier: Modifier,
    val items: List<*>,
    val filter: WorksFilter,
    val firstFlag: Boolean,
    val secondFlag: Boolean,
    val thirdFlag: Boolean,
    val firstText: String,
    val secondText: String,
    val firstCallback: Function1<*, *>,
    val secondCallback: Function1<*, *>,
    val thirdCallback: Function0<*>,
    val fourthCallback: Function0<*>,
    val fifthCallback: Function1<*, *>,
    val sixthCallback: Function1<*, *>,
    val changed: Int,
    val defaults: Int,
) : Function2<Composer, Int, Unit> {
    /**
     * Passes the items, filter, three flags, two texts and six callbacks in declared order.
     * Swapping two fields of the same type would compile but wire the wrong value.
     */
    override fun invoke(composer: Composer, flags: Int) {
        return RalmeviaAppKt.restartWorksScreen(this.modifier, this.items, this.filter, this.firstFlag, this.secondFlag, this.thirdFlag, this.firstText, this.secondText, this.firstCallback, this.secondCallback, this.thirdCallback, this.fourthCallback, this.fifthCallback, this.sixthCallback, this.changed, this.defaults, composer, flags)
    }
}
