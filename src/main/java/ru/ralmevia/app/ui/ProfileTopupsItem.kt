/*
 * Renders a lazy-list row for top-up requests, with a subtitle picked from the shared UI state and
 * the latest pending request; tapping it sets the shared route state to the top-ups destination.
 */
package ru.ralmevia.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import ru.ralmevia.app.model.AppUiState
import ru.ralmevia.app.model.TopupTicket

internal class ProfileTopupsItem(
    private val state: AppUiState,
    private val latestPending: TopupTicket?,
    private val routeState: MutableState<ProfileRoute>
) {
    @Composable
    fun LazyItemScope.Content() {
            ProfileDestinationRow(
                title = "Заявки на пополнение",
                subtitle = when {
                    state.topupTicketsError != null ->
                        "Не удалось обновить · нажмите, чтобы повторить"
                    latestPending != null -> "${latestPending.amount.formatRubAmount()} · ожидает подтверждения"
                    // The loading text shows only before the first load finishes; a reload after
                    // that keeps showing the count.
                    state.profileHistoryLoading && !state.profileHistoryLoaded -> "Загрузка…"
                    else -> "${state.topupTickets.size} заявок"
                },
                onClick = { routeState.value = ProfileRoute.TOPUPS },
                isError = state.topupTicketsError != null
            )
    }
}
