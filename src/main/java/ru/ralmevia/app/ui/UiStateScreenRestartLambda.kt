package ru.ralmevia.app.ui

import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier
import ru.ralmevia.app.model.AppUiState

/**
 * Replay holder for a screen driven by one AppUiState value plus eight callbacks. Ten arguments
 * fit one changed int, and there is no defaults field.
 */
class UiStateScreenRestartLambda(
    val modifier: Modifier,
    val state: AppUiState,
    val firstCallback: Function0<*>,
    val secondCallback: Function2<*, *, *>,
    val thirdCallback: Function2<*, *, *>,
    val fourthCallback: Function1<*, *>,
    val fifthCallback: Function0<*>,
    val sixthCallback: Function1<*, *>,
    val seventhCallback: Function0<*>,
    val eighthCallback: Function0<*>,
    val changed: Int,
) : Function2<Composer, Int, Unit> {
    /**
     * Passes the modifier, state and callbacks in order, then the single changed mask, composer
     * and flags.
     */
    override fun invoke(composer: Composer, flags: Int) {
        return RalmeviaAppKt.restartUiStateScreen(this.modifier, this.state, this.firstCallback, this.secondCallback, this.thirdCallback, this.fourthCallback, this.fifthCallback, this.sixthCallback, this.seventhCallback, this.eighthCallback, this.changed, composer, flags)
    }
}
