package ru.ralmevia.app.ui

import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import ru.ralmevia.app.data.BackendRepository
import ru.ralmevia.app.model.AppUiState

class ProductionAppViewModel(private val repo: BackendRepository) : AppViewModel() {
    private val _state = MutableStateFlow(AppUiState())
    val state: StateFlow<AppUiState> = _state

    override fun createTopup(amount: Double, comment: String) {
        viewModelScope.launch {
            runCatching { repo.createTopup(amount, comment) }
                .onSuccess { ticket ->
                    _state.update {
                        it.copy(
                            topupTickets = it.topupTickets + ticket,
                            notice = "Заявка #${ticket.id} отправлена. Ожидайте подтверждения — админ увидит её в Telegram.",
                        )
                    }
                    // The ticket appended above is replaced by the server's list whenever the
                    // top-up history load succeeds.
                    refreshProfileHistory()
                }
                .onFailure { e -> _state.update { it.copy(notice = "Не удалось создать заявку: ${e.message}") } }
        }
    }

    override fun refreshProfileHistory() {
        // The loading flag is set before the coroutine starts, so the UI sees it at once.
        _state.update {
            it.copy(
                profileHistoryLoading = true,
            )
        }
        viewModelScope.launch {
            // Each section is loaded on its own so one failure keeps the others.
            val info = runCatching { repo.profileInfo() }
            val ledger = runCatching { repo.ledger() }
            val support = runCatching { repo.supportTickets() }
            val topups = runCatching { repo.topupTickets() }

            _state.update { state ->
                val newWallet = info.getOrNull()?.let { state.wallet.copy(balance = it.balance) } ?: state.wallet
                // Each error field goes back to null when its call succeeds. Loaded stays true
                // once set, and the timestamp moves only if some call succeeded.
                state.copy(
                    profileHistoryLoading = false,
                    profileHistoryLoaded = state.profileHistoryLoaded || listOf(ledger, support, topups).any { it.isSuccess },
                    profileHistoryError = ledger.exceptionOrNull()?.message,
                    topupHistoryError = topups.exceptionOrNull()?.message,
                    supportHistoryError = support.exceptionOrNull()?.message,
                    profileHistoryUpdatedAt = if (listOf(info, ledger, support, topups).any { it.isSuccess }) {
                        System.currentTimeMillis()
                    } else state.profileHistoryUpdatedAt,
                    balance = info.getOrNull()?.balance ?: state.balance,
                    wallet = newWallet,
                    accountName = info.getOrNull()?.name ?: state.accountName,
                    ledger = ledger.getOrNull() ?: state.ledger,
                    topupTickets = topups.getOrNull() ?: state.topupTickets,
                    supportTickets = support.getOrNull() ?: state.supportTickets,
                )
            }
        }
    }

}
