package ru.ralmevia.app.ui

import androidx.compose.runtime.Composer

/**
 * Same 34-argument layout as the other two AppContent replay holders, so any parameter change must
 * be made in all three.
 */
class ThirdAppContentRestartLambda(
    val viewModel: AppViewModel,
    val firstCallback: Function1<*, *>,
    val secondCallback: Function1<*, *>,
    val thirdCallback: Function2<*, *, *>,
    val fourthCallback: Function0<*>,
    val fifthCallback: Function0<*>,
    val sixthCallback: Function0<*>,
    val seventhCallback: Function1<*, *>,
    val eighthCallback: Function0<*>,
    val ninthCallback: Function1<*, *>,
    val tenthCallback: Function0<*>,
    val eleventhCallback: Function1<*, *>,
    val twelfthCallback: Function1<*, *>,
    val thirteenthCallback: Function1<*, *>,
    val fourteenthCallback: Function2<*, *, *>,
    val fifteenthCallback: Function0<*>,
    val sixteenthCallback: Function0<*>,
    val seventeenthCallback: Function0<*>,
    val eighteenthCallback: Function1<*, *>,
    val nineteenthCallback: Function1<*, *>,
    val twentiethCallback: Function0<*>,
    val twentyFirstCallback: Function0<*>,
    val twentySecondCallback: Function1<*, *>,
    val twentyThirdCallback: Function1<*, *>,
    val twentyFourthCallback: Function3<*, *, *, *>,
    val twentyFifthCallback: Function2<*, *, *>,
    val twentySixthCallback: Function2<*, *, *>,
    val twentySeventhCallback: Function1<*, *>,
    val twentyEighthCallback: Function0<*>,
    val twentyNinthCallback: Function1<*, *>,
    val thirtiethCallback: Function1<*, *>,
    val thirtyFirstCallback: Function0<*>,
    val thirtySecondCallback: Function0<*>,
    val thirtyThirdCallback: Function1<*, *>,
    val changed: Int,
    val changed1: Int,
    val changed2: Int,
    val changed3: Int,
    val defaults: Int,
    val defaults1: Int,
) : Function2<Composer, Int, Unit> {
    // Forwards positionally to restartThirdAppContent. The masks changed to changed3 and defaults
    // to defaults1 stay in that order after the callbacks.
    override fun invoke(composer: Composer, flags: Int) {
        return RalmeviaAppKt.restartThirdAppContent(this.viewModel, this.firstCallback, this.secondCallback, this.thirdCallback, this.fourthCallback, this.fifthCallback, this.sixthCallback, this.seventhCallback, this.eighthCallback, this.ninthCallback, this.tenthCallback, this.eleventhCallback, this.twelfthCallback, this.thirteenthCallback, this.fourteenthCallback, this.fifteenthCallback, this.sixteenthCallback, this.seventeenthCallback, this.eighteenthCallback, this.nineteenthCallback, this.twentiethCallback, this.twentyFirstCallback, this.twentySecondCallback, this.twentyThirdCallback, this.twentyFourthCallback, this.twentyFifthCallback, this.twentySixthCallback, this.twentySeventhCallback, this.twentyEighthCallback, this.twentyNinthCallback, this.thirtiethCallback, this.thirtyFirstCallback, this.thirtySecondCallback, this.thirtyThirdCallback, this.changed, this.changed1, this.changed2, this.changed3, this.defaults, this.defaults1, composer, flags)
    }
}
