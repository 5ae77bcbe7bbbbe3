package ru.ralmevia.app.ui

import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import ru.ralmevia.app.data.BackendRepository
import ru.ralmevia.app.model.AppUiState
import ru.ralmevia.app.model.ChatMessage

class ProductionAppViewModel(
    private val repo: BackendRepository,
) : AppViewModel() {
    private val _state = MutableStateFlow(AppUiState())
    val state: StateFlow<AppUiState> = _state
    override fun newConversation() {
        val id = newId()
        _state.update { it.copy(
            activeConversationId = id, messages = emptyList(), isSending = false,
        ) }
        viewModelScope.launch {
            // On failure, clearing activeConversationId makes sendMessage return early until
            // another conversation is chosen.
            runCatching { repo.createConversation(id) }.fold(
                onSuccess = { conv ->
                    _state.update { it.copy(conversations = listOf(conv) + it.conversations) }
                },
                onFailure = { e ->
                    _state.update { it.copy(
                        error = "Не удалось создать диалог: ${e.message}",
                        activeConversationId = null,
                    ) }
                }
            )
        }
    }

    override fun sendMessage(text: String) {
        if (text.isBlank()) return
        // Take one snapshot so convId, model and webSearch stay those in effect at send time, even
        // if state changes before the request finishes.
        val state = _state.value
        val convId = state.activeConversationId ?: return
        // A null or blank model id both fall back to "gpt-5-mini".
        val model = (state.selectedModelId?.ifBlank { null }) ?: "gpt-5-mini"
        val webSearch = state.webSearchEnabled
        val optimistic = ChatMessage(id = newId(), text = text, isUser = true)
        // Show the user's message right away and mark the request as in flight.
        _state.update { st ->
            val nextMessages = st.messages + optimistic
            // The optimistic message also goes into the cache, so the reply appended later keeps
            // it instead of overwriting it.
            val nextCache = st.messagesCache + (convId to nextMessages)
            st.copy(
                messages = nextMessages,
                messagesCache = nextCache,
                isSending = true,
            )
        }
        viewModelScope.launch {
            runCatching { repo.sendMessage(convId, text, model, webSearch) }.fold(
                onSuccess = { reply ->
                    _state.update { st ->
                        // Enrich reply with display name from availableModels and
                        // resolve the target list to APPEND to:
                        //   1. messagesCache[convId]
                        //   2. messages if convId == activeConversationId
                        //   3. fallback: emptyList()
                        val modelInfo = st.availableModels.firstOrNull { it.id == reply.model }
                        val enrichedReply = reply.copy(modelDisplayName = modelInfo?.name ?: reply.model)
                        // Resolve against the cache for convId, not the visible list, because the
                        // user may have switched conversations while the request ran; the reply
                        // still lands in the conversation it belongs to.
                        val baseMessages =
                            st.messagesCache[convId]
                                ?: if (st.activeConversationId == convId) st.messages else emptyList()
                        val nextMessages = baseMessages + enrichedReply
                        val nextConvPreview = st.conversations.firstOrNull { it.id == convId }?.copy(
                            lastMessage = enrichedReply.text,
                            updatedAt = "сейчас",
                        )
                        // Only the visible list is replaced if that conversation is still active,
                        // so a late reply never shows up in another chat.
                        val nextMessagesActive =
                            if (st.activeConversationId == convId) nextMessages else st.messages
                        st.copy(
                            messages = nextMessagesActive,
                            messagesCache = st.messagesCache + (convId to nextMessages),
                            conversations = if (nextConvPreview != null) {
                                // Moves the updated conversation to the top; if it is not in the
                                // list, the list stays unchanged.
                                listOf(nextConvPreview) + st.conversations.filter { it.id != convId }
                            } else st.conversations,
                            balance = enrichedReply.balanceUsd ?: st.balance,
                            isSending = false,
                        )
                    }
                },
                onFailure = { e ->
                    _state.update { st ->
                        val err = ChatMessage(
                            id = newId(),
                            text = "Ошибка: ${e.message}",
                            isUser = false,
                        )
                        // The error is stored like a reply, so it stays in that conversation's
                        // history.
                        val baseMessages =
                            st.messagesCache[convId]
                                ?: if (st.activeConversationId == convId) st.messages else emptyList()
                        val nextMessages = baseMessages + err
                        val nextMessagesActive =
                            if (st.activeConversationId == convId) nextMessages else st.messages
                        st.copy(
                            messages = nextMessagesActive,
                            messagesCache = st.messagesCache + (convId to nextMessages),
                            isSending = false,
                        )
                    }
                }
            )
        }
    }


}
