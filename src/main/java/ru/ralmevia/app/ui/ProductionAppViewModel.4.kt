package ru.ralmevia.app.ui

import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import ru.ralmevia.app.data.BackendRepository
import ru.ralmevia.app.model.AppUiState

class ProductionAppViewModel(
    private val repo: BackendRepository = BackendRepository(),
) : AppViewModel() {
    private val _state = MutableStateFlow(AppUiState())

    override fun selectModel(modelId: String) {
        _state.update { it.copy(selectedModel = modelId) }
    }

    override fun selectImageModel(modelId: String) {
        _state.update { it.copy(selectedImageModel = modelId) }
    }

    override fun toggleWebSearch() {
        _state.update { it.copy(webSearchEnabled = !it.webSearchEnabled) }
    }

    override fun deleteConversation(id: String) {
        // Deleting is ignored while a message is being sent.
        if (_state.value.isSending) return
        // Clears any earlier error so only this deletion's outcome is shown.
        _state.update { it.copy(isDeletingConversation = true, error = null) }
        viewModelScope.launch {
            runCatching { repo.deleteConversation(id) }
                .onSuccess {
                    _state.update {
                        // If the deleted chat was open, it is closed and its messages cleared; its
                        // cache entry is always dropped.
                        it.copy(
                            conversations = it.conversations.filterNot { item -> item.id == id },
                            activeConversationId = if (it.activeConversationId == id) null else it.activeConversationId,
                            messagesCache = it.messagesCache - id,
                            messages = if (it.activeConversationId == id) emptyList() else it.messages,
                            isDeletingConversation = false,
                        )
                    }
                }
                .onFailure { error ->
                    _state.update {
                        // Falls back to a generic text when the exception has no message.
                        it.copy(
                            error = "Не удалось удалить чат: ${error.message ?: "ошибка сервера"}",
                            isDeletingConversation = false,
                        )
                    }
                }
        }
    }

    override fun selectConversation(id: String?) {
        // A null id closes the open chat and reloads the chat list; if that load fails, the
        // current list stays unchanged.
        if (id == null) {
            _state.update { it.copy(activeConversationId = null) }
            viewModelScope.launch {
                runCatching { repo.chatHistory() }
                    .onSuccess { conversations -> _state.update { it.copy(conversations = conversations) } }
            }
            return
        }
        // Cached messages are shown at once so switching is instant; the fetch below then replaces
        // them and refreshes the cache entry.
        val cached = _state.value.messagesCache[id]
        _state.update { it.copy(activeConversationId = id, messages = cached ?: emptyList()) }
        viewModelScope.launch {
            runCatching { repo.conversationMessages(id) }
                .onSuccess { messages ->
                    _state.update { current ->
                        current.copy(
                            messages = messages,
                            messagesCache = current.messagesCache + (id to messages),
                        )
                    }
                }
                .onFailure { error ->
                    _state.update { it.copy(error = "Не удалось загрузить диалог: ${error.message}") }
                }
        }
    }

}
