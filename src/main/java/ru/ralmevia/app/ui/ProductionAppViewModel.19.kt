package ru.ralmevia.app.ui

import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import ru.ralmevia.app.data.BackendRepository
import ru.ralmevia.app.model.AppTab
import ru.ralmevia.app.model.AppUiState

class ProductionAppViewModel(
    private val repo: BackendRepository
) : AppViewModel() {
    private val _state = MutableStateFlow(AppUiState())

    override fun restoreActivityState(tabName: String?, conversationId: String?) {
        // An unknown or null tab name leaves the state untouched, and the conversation id is
        // dropped with it.
        tabName?.let { AppTab.entries.find { t -> t.name == it } }?.let { t ->
            _state.update { it.copy(activeTab = t, activeConversationId = conversationId) }
            if (t == AppTab.CHAT && conversationId != null) {
                // Show cached messages at once, or an empty list, until the fetch returns.
                _state.update { it.copy(chatMessages = it.messagesCache[conversationId] ?: emptyList()) }
                viewModelScope.launch {
                    // A failed fetch is ignored, so the cached list stays on screen.
                    runCatching { repo.conversationMessages(conversationId) }.onSuccess { msgs ->
                        _state.update { s ->
                            // Ignore the result if another conversation was opened meanwhile.
                            if (s.activeConversationId != conversationId) return@launch
                            s.copy(
                                messagesCache = s.messagesCache + (conversationId to msgs),
                                chatMessages = msgs
                            )
                        }
                    }
                }
            }
        }
    }

    override fun startUpdateDownload() {
        // Does nothing when no update is pending.
        val u = _state.value.pendingUpdate ?: return
        viewModelScope.launch { downloadUpdate(u) }
    }

    override fun dismissUpdate() {
        _state.update { it.copy(pendingUpdate = null) }
    }

    override fun selectTab(tab: AppTab) {
        _state.update { it.copy(activeTab = tab) }
        if (tab == AppTab.CHAT) {
            viewModelScope.launch {
                runCatching { repo.chatHistory() }.onSuccess { rows ->
                    _state.update { it.copy(chatHistory = rows) }
                }
            }
        }
        // Re-applying the current filter reloads the works list.
        if (tab == AppTab.WORKS) selectWorksFilter(_state.value.worksFilter)
    }

    override fun back() {
        _state.update {
            // Each call closes only the innermost open layer, checked in this order: ticket,
            // editor, operation, quote, conversation. With none open, the state stays unchanged.
            when {
                it.activeSupportTicket != null -> it.copy(activeSupportTicket = null, ticketMessages = emptyList())
                it.editorOpenFor != null -> it.copy(editorOpenFor = null, editorDraft = "", editorSources = emptyMap())
                it.activeOperation != null -> it.copy(activeOperation = null)
                it.quote != null -> it.copy(quote = null)
                it.activeConversationId != null -> it.copy(activeConversationId = null)
                else -> it
            }
        }
    }

    override fun dismissError() {
        _state.update { it.copy(errorMessage = null) }
    }

}
