package ru.ralmevia.app.ui

import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import ru.ralmevia.app.data.BackendRepository
import ru.ralmevia.app.model.AppUiState
import ru.ralmevia.app.model.SupportMessage
import ru.ralmevia.app.model.SupportTicket
import java.util.UUID

class ProductionAppViewModel(
    private val repo: BackendRepository,
) : AppViewModel(repo = repo) {
    private val _state = MutableStateFlow(AppUiState())

    /**
     * Failures are caught and shown as a message instead of escaping the coroutine.
     */
    override fun openSupportTicket(subject: String, text: String) {
        viewModelScope.launch {
            runCatching { repo.openSupportTicket(subject, text) }
                .onSuccess { ticket ->
                    _state.update { it.copy(supportTickets = it.supportTickets + ticket) }
                    // Runs only after the backend has returned the new ticket.
                    refreshProfileHistory()
                }
                .onFailure { error -> _state.update { it.copy(message = "Ошибка: ${error.message}") } }
        }
    }

    override fun openSupportChat(ticket: SupportTicket) {
        // Clears the previous ticket's messages first, so they never appear under the new ticket
        // while loading.
        _state.update { it.copy(activeSupportTicket = ticket, supportMessages = emptyList()) }
        viewModelScope.launch {
            runCatching { repo.supportMessages(ticket.id) }
                .onSuccess { messages -> _state.update { it.copy(supportMessages = messages) } }
                .onFailure { error -> _state.update { it.copy(message = "Не удалось загрузить чат: ${error.message}") } }
        }
    }

    override fun closeSupportChat() = _state.update { it.copy(activeSupportTicket = null, supportMessages = emptyList()) }

    override fun sendSupportMessage(text: String) {
        if (text.isBlank()) return
        val ticket = _state.value.activeSupportTicket ?: return
        // A ticket without an id can't be posted to, so the text is dropped silently, just as with
        // blank text or no open chat.
        val ticketId = ticket.id ?: return
        // Shown in the chat right away, before the backend confirms it
        val optimistic = SupportMessage(
            id = "sm_${UUID.randomUUID()}",
            text = text,
            mine = true,
            time = nowString(),
        )
        // Appended before the request so the chat updates at once; a failed send only sets the
        // error message.
        _state.update { it.copy(supportMessages = it.supportMessages + optimistic) }
        viewModelScope.launch {
            runCatching { repo.postSupportMessage(ticketId, text) }
                .onFailure { error -> _state.update { it.copy(message = "Не отправлено: ${error.message}") } }
        }
    }
}
