/*
 * Renders a lazy-list row for support tickets, with a subtitle picked from the shared UI state;
 * tapping it sets the shared route state to the support destination.
 */
package ru.ralmevia.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import ru.ralmevia.app.model.AppUiState

internal class ProfileSupportItem(
    private val state: AppUiState,
    private val activeSupport: Int,
    private val routeState: MutableState<ProfileRoute>
) {
    @Composable
    fun LazyItemScope.Content() {
            ProfileDestinationRow(
                title = "Обращения в поддержку",
                subtitle = when {
                    // Branches are tried in order, so an error hides the active count; for
                    // example, activeSupport 3 with no error gives "3 требуют внимания".
                    state.supportTicketsError != null ->
                        "Не удалось обновить · нажмите, чтобы повторить"
                    activeSupport > 0 -> "$activeSupport требуют внимания"
                    state.profileHistoryLoading && !state.profileHistoryLoaded -> "Загрузка…"
                    else -> "${state.supportTickets.size} обращений"
                },
                onClick = { routeState.value = ProfileRoute.SUPPORT },
                isError = state.supportTicketsError != null
            )
    }
}
