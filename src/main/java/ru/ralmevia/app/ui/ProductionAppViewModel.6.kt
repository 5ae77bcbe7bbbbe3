package ru.ralmevia.app.ui

import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import ru.ralmevia.app.data.BackendRepository
import ru.ralmevia.app.model.AppUiState
import ru.ralmevia.app.model.ChatMessage
import ru.ralmevia.app.model.CreationType

class ProductionAppViewModel(
    private val repo: BackendRepository,
) : AppViewModel() {

    private val _state = MutableStateFlow(AppUiState())

    override fun sendMessageWithPhoto(text: String, imageUri: String) {
        // Snapshot taken at send time; web search and model come from it even if settings change
        // before the request runs.
        val state = _state.value
        // Without an active chat the photo is silently dropped.
        val cid   = state.activeConversationId ?: return
        val model = state.availableModels.firstOrNull { it.id == state.selectedModelId }
        if (model == null || model.supportsVision == false) {
            _state.update { it.copy(chatError = "Выбери модель, которая умеет анализировать изображения.") }
            return
        }
        val mid = state.selectedModelId

        // Blank text becomes a default prompt, both here and in the request.
        val userMsg = ChatMessage(
            id = newId(), text = text.ifBlank { "Опиши фотографию." }, fromUser = true,
            imageUri = imageUri,
        )
        _state.update {
            val msgs = it.messages + userMsg
            it.copy(
                messagesCache    = it.messagesCache + (cid to msgs),
                messages         = msgs,
                loadingChatReply = true,
                chatError        = null,
            )
        }
        viewModelScope.launch {
            runCatching {
                repo.sendMessageWithPhoto(
                    chatId        = cid,
                    text          = text.ifBlank { "Опиши фотографию." },
                    mid           = mid,
                    webSearch     = state.webSearchEnabled,
                    imageDataUrl  = imageUri,
                )
            }.onSuccess { reply ->
                _state.update {
                    // Replace the model id in the reply with its display name when the model is known
                    val modelName = it.availableModels.firstOrNull { m -> m.id == reply.model }?.name ?: reply.model
                    val msgWithModel = reply.copy(model = modelName)
                    // Read the cache at reply time, not the list captured at send time, so
                    // messages added to this chat while the request ran are kept.
                    val currentMsgs = it.messagesCache[cid] ?: it.messages
                    val newMsgs = currentMsgs + msgWithModel
                    // Moves this chat to the front of the list with the reply as its preview; if
                    // the chat is gone, the list stays as it was.
                    val updatedConvs = it.conversations.firstOrNull { c -> c.id == cid }
                        ?.let { conv -> conv.copy(updatedAt = "сейчас", lastMessage = reply.text) }
                        ?.let { conv -> listOf(conv) + it.conversations.filterNot { c -> c.id == cid } }
                    it.copy(
                        messages         = if (it.activeConversationId == cid) newMsgs else it.messages,
                        messagesCache    = it.messagesCache + (cid to newMsgs),
                        conversations    = updatedConvs ?: it.conversations,
                        loadingChatReply = false,
                        balance          = reply.balanceUsd ?: it.balance,
                    )
                }
            }.onFailure { error ->
                _state.update { current ->
                    val errMsg = ChatMessage(
                        newId(), "Не удалось отправить фото: ${error.message ?: "ошибка сервера"}", fromUser = false,
                    )
                    // Failure follows the same rule: the error goes into the sending chat's
                    // history as a non-user message.
                    val cur = current.messagesCache[cid] ?: current.messages
                    val newMsgs = cur + errMsg
                    current.copy(
                        messages         = if (current.activeConversationId == cid) newMsgs else current.messages,
                        messagesCache    = current.messagesCache + (cid to newMsgs),
                        loadingChatReply = false,
                    )
                }
            }
        }
    }

    // ── Voice ─────────────────────────────────────────────────────────────────
    override fun sendVoice(transcribedText: String) {
        sendMessage(transcribedText)
    }

    // ── Context ───────────────────────────────────────────────────────────────
    override fun clearContext() {
        viewModelScope.launch {
            // A failed server call is ignored; the local history is cleared either way.
            runCatching { repo.clearChat() }
            _state.update { current ->
                val cid = current.activeConversationId
                // Drops the cached history and leaves no chat active.
                val updatedCache = if (cid != null) current.messagesCache - cid else current.messagesCache
                current.copy(
                    messages             = emptyList(),
                    messagesCache        = updatedCache,
                    activeConversationId = null,
                )
            }
        }
    }

    // ── Creations ─────────────────────────────────────────────────────────────
    override fun selectCreationType(type: CreationType) {
        // Switching type resets the prompt, reference image and error.
        _state.update { it.copy(
            selectedCreationType = type,
            creationPrompt       = "",
            referenceImageUri    = null,
            creationError        = null
        ) }
    }

    override fun updatePrompt(prompt: String) {
        _state.update { it.copy(creationPrompt = prompt) }
    }

    override fun attachReferenceImage(uri: String?) {
        _state.update { it.copy(referenceImageUri = uri) }
    }

}
