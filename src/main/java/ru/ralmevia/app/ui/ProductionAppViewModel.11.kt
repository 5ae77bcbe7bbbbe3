package ru.ralmevia.app.ui

import android.app.Application
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import ru.ralmevia.app.data.BackendRepository
import ru.ralmevia.app.data.DialogTextParser
import ru.ralmevia.app.model.AppTab
import ru.ralmevia.app.model.AppUiState
import ru.ralmevia.app.model.ChatMessage
import ru.ralmevia.app.model.CreationType

class ProductionAppViewModel(
    application: Application,
    private val repo: BackendRepository = BackendRepository(application)
) : AppViewModel(application) {
    private val _state = MutableStateFlow(AppUiState())

    // Checks the editor state, reports problems to the user, and starts the matching
    // request (text, image edit, speech or quote) in the view model scope.
    override fun create() {
        // Snapshot taken once; the launched coroutines use these values, so edits made after
        // create() returns are not sent.
        val current = _state.value
        val type = current.editorOpenFor ?: return
        // The advertising image returns before the enabled check and every other validation below.
        if (type == CreationType.ADVERTISING_IMAGE) { prepareAdvertisingPrompt(); return }
        if (!type.enabled) {
            _state.update { it.copy(creationError = "Этот раздел пока недоступен.", editorOpenFor = null) }; return
        }
        if ((type == CreationType.IMAGE || type == CreationType.EDIT) && current.imageModels.isEmpty()) {
            _state.update { it.copy(creationError = "Список моделей недоступен. Запрос не отправлен, чтобы не выбрать случайную модель.") }; return
        }
        if ((type == CreationType.TTS_SINGLE || type == CreationType.TTS_DIALOG) && current.ttsVoices.isEmpty()) {
            _state.update { it.copy(creationError = "Список голосов недоступен. Запрос не отправлен с неподтверждённым голосом.") }; return
        }
        if (type == CreationType.TEXT) {
            if (current.creationPrompt.isBlank()) { _state.update { it.copy(creationError = "Напишите, какой текст нужен.") }; return }
            // Model fallback order: the editor's "text_model", then the selected chat model, then
            // "gpt-5-mini".
            val model = current.creationParams["text_model"].orEmpty().ifBlank { current.selectedModelId.ifBlank { "gpt-5-mini" } }
            val sourcePrompt = current.creationPrompt
            // The id is made before launch so the cache key, the opened conversation and the
            // repository call all share it.
            val conversationId = newId()
            viewModelScope.launch {
                try {
                    val created = repo.createConversation(conversationId)
                    val question = ChatMessage(id = newId(), text = sourcePrompt, fromUser = true)
                    val answer = repo.sendMessage(conversationId, sourcePrompt, model, false)
                    val messages = listOf(question, answer)
                    _state.update {
                        it.copy(
                            tab = AppTab.CHAT,
                            openedConversationId = conversationId,
                            messagesCache = it.messagesCache + (conversationId to messages),
                            conversations = listOf(created.copy(lastMessage = sourcePrompt.take(80), lastPreview = answer.text.take(300), timeText = "сейчас")) + it.conversations,
                            openedMessages = messages,
                            creationPrompt = "",
                            editorOpenFor = null
                        )
                    }
                } catch (error: Exception) {
                    _state.update { it.copy(creationError = "Не удалось подготовить текст: ${error.message}") }
                }
            }
            return
        }
        if (type == CreationType.EDIT) {
            val uploads = (current.creationParams["reference_uris"] ?: "").split(",").filter { it.isNotBlank() }
            // Exactly one non-blank entry is needed; an empty string or ",," leaves zero after
            // filtering.
            if (uploads.size != 1) { _state.update { it.copy(creationError = "Загрузите одно изображение для редактирования.") }; return }
            if (current.creationPrompt.trim().length < 3) { _state.update { it.copy(creationError = "Опишите правки минимум тремя символами.") }; return }
        }
        if (type in setOf(CreationType.TTS_SINGLE, CreationType.TTS_DIALOG) && current.creationPrompt.isBlank()) {
            _state.update { it.copy(creationError = "Введите текст для озвучки.") }; return
        }
        // Length is counted on the untrimmed prompt, so surrounding spaces count toward the 2000
        // limit.
        if (type in setOf(CreationType.TTS_SINGLE, CreationType.TTS_DIALOG) && current.creationPrompt.length > 2000) {
            _state.update { it.copy(creationError = "Максимальная длина текста — 2 000 символов.") }; return
        }
        if (type == CreationType.TTS_DIALOG && DialogTextParser.parse(current.creationPrompt) == null) {
            _state.update { it.copy(creationError = "Для диалога нужны реплики ровно двух участников. Пример: Маша: Привет! / Петя: Привет!") }; return
        }
        // The duplicate-voice check runs only when "voice" is set; if both are blank, the defaults
        // below ("Kore" and "Puck") already differ.
        if (type == CreationType.TTS_DIALOG && current.creationParams["voice"].isNullOrBlank().not() && current.creationParams["voice"] == current.creationParams["voice2"]) {
            _state.update { it.copy(creationError = "Для диалога выбери два разных голоса.") }; return
        }
        // TTS types are excluded here because both blank and over-long text were already rejected
        // above.
        if (current.creationPrompt.isBlank() && type !in setOf(CreationType.TTS_SINGLE, CreationType.TTS_DIALOG)) {
            _state.update { it.copy(creationError = "Заполните описание.") }; return
        }

        // Copies the editor params, then "prompt" overwrites any key of that name.
        val params = linkedMapOf<String, String>().also {
            it.putAll(current.creationParams)
            it["prompt"] = current.creationPrompt
            if (backendKind(type) in setOf("image_generate", "image_edit")) {
                it["model_id"] = current.selectedImageModelId.ifBlank { "google/gemini-2.5-flash-image" }
            }
        }
        if (type == CreationType.EDIT) {
            val uri = (current.creationParams["reference_uris"] ?: "").split(",").firstOrNull().orEmpty()
            viewModelScope.launch {
                _state.update { it.copy(creatingOperation = true, creationError = null) }
                runCatching {
                    // Aspect ratio and size fall back to "1:1" and "1K" when the editor did not
                    // set them.
                    repo.editImageFromUri(uri, current.creationPrompt, params["model_id"].orEmpty(), params["aspect_ratio"] ?: "1:1", params["size"] ?: "1K")
                }.onSuccess { operation ->
                    _state.update {
                        it.copy(
                            creationPrompt = "",
                            editorOpenFor = null,
                            creationParams = emptyMap(),
                            creatingOperation = false,
                            latestOperation = operation
                        )
                    }
                    // The edit polls under the fixed kind "image_edit", while TTS polls with the
                    // kind the backend returned.
                    pollOperationUntilDone(operation.id, "image_edit")
                }.onFailure { error -> _state.update { it.copy(creatingOperation = false, creationError = "Не удалось отправить изображение: ${error.message}") } }
            }
            return
        }
        if (type == CreationType.TTS_SINGLE || type == CreationType.TTS_DIALOG) {
            val ttsPrompt = current.creationPrompt.trim()
            val dialog = type == CreationType.TTS_DIALOG
            val parsedDialog = if (dialog) DialogTextParser.parse(ttsPrompt) else null
            val voice = current.creationParams["voice"].orEmpty().ifBlank { "Kore" }
            val voice2 = current.creationParams["voice2"].orEmpty().ifBlank { "Puck" }
            viewModelScope.launch {
                _state.update { it.copy(creatingOperation = true, creationError = null) }
                runCatching {
                    // A dialog is sent as the parser's canonical text, parsed from the trimmed
                    // prompt, not as typed; single-voice text goes as the trimmed prompt.
                    val textForApi = parsedDialog?.canonicalText ?: ttsPrompt
                    repo.synthesize(textForApi, voice, dialog, if (dialog) voice2 else null)
                }.onSuccess { operation ->
                    _state.update {
                        it.copy(
                            creationPrompt = "",
                            editorOpenFor = null,
                            creationParams = emptyMap(),
                            creatingOperation = false,
                            latestOperation = operation
                        )
                    }
                    pollOperationUntilDone(operation.id, operation.kind)
                }.onFailure { error -> _state.update { it.copy(creatingOperation = false, creationError = "Не удалось запустить озвучку: ${error.message}") } }
            }
            return
        }
        // All other types only request a quote; the editor closes right away, without waiting for
        // the result.
        calculateQuote(backendKind(type), params)
        _state.update { it.copy(editorOpenFor = null) }
    }

}
