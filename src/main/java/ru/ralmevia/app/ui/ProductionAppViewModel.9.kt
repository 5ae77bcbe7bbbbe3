package ru.ralmevia.app.ui

import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import ru.ralmevia.app.data.BackendRepository
import ru.ralmevia.app.model.AppUiState

class ProductionAppViewModel(
    private val repo: BackendRepository,
) : AppViewModel() {

    private val _state = MutableStateFlow(AppUiState())
    override val state: StateFlow<AppUiState> = _state

    override fun prepareAdvertisingPrompt() {
        val current = _state.value
        // One busy flag is shared by prepare and approve, so only one request of either kind runs
        // at a time.
        if (current.advertisingBusy) return
        if (current.advertisingReferences.none { it.role == "product" }) {
            _state.update { it.copy(advertisingError = "Добавьте фотографию товара.") }
            return
        }
        val params = current.creationParams.toMutableMap()
        params["product_name"] = params["product_name"].orEmpty()
        // A blank model selection falls back to the default model id.
        params["model_id"] = current.selectedImageModelId.ifBlank { "google/gemini-2.5-flash-image" }
        params["aspect_ratio"] = params["aspect_ratio"] ?: "1:1"
        params["size"] = params["size"] ?: "1K"
        // A name of only spaces is rejected here, after the missing key was turned into an empty
        // string.
        if (params["product_name"].orEmpty().isBlank()) {
            _state.update { it.copy(advertisingError = "Укажите название товара.") }
            return
        }
        // Clears the old preview and confirmation so an idea from an earlier form cannot be
        // approved.
        _state.update {
            it.copy(
                advertisingBusy = true,
                advertisingError = null,
                advertisingPromptPreview = null,
                advertisingForm = null,
                advertisingConfirmed = false,
            )
        }
        // The request uses the params and references captured before launch, so changes made to
        // the form while it runs are not sent.
        viewModelScope.launch {
            runCatching {
                repo.prepareAdvertisingPrompt(
                    form = params,
                    references = current.advertisingReferences,
                    modelId = params["model_id"].orEmpty(),
                )
            }
                .onSuccess { preview ->
                    _state.update { it.copy(advertisingBusy = false, advertisingPromptPreview = preview) }
                }
                .onFailure { error ->
                    _state.update {
                        it.copy(
                            advertisingBusy = false,
                            advertisingError = error.message ?: "Не удалось подготовить рекламную идею.",
                        )
                    }
                }
        }
    }

    /**
     * Any edit drops the confirmation, so the changed prompt must be approved again.
     */
    override fun editAdvertisingPrompt(prompt: String) {
        _state.update {
            it.copy(
                advertisingPromptPreview = it.advertisingPromptPreview?.copy(cleaned_user_prompt = prompt),
                advertisingForm = null,
                advertisingConfirmed = false,
            )
        }
    }

    override fun approveAdvertisingPrompt(prompt: String) {
        // Does nothing silently when there is no preview yet or a request is still running.
        val preview = _state.value.advertisingPromptPreview ?: return
        if (_state.value.advertisingBusy) return
        _state.update { it.copy(advertisingBusy = true, advertisingForm = null) }
        viewModelScope.launch {
            runCatching { repo.approveAdvertisingPrompt(preview, prompt) }
                .onSuccess { approved ->
                    _state.update {
                        it.copy(
                            advertisingBusy = false,
                            advertisingPromptPreview = approved,
                            advertisingConfirmed = true,
                        )
                    }
                }
                .onFailure { error ->
                    _state.update {
                        it.copy(
                            advertisingBusy = false,
                            advertisingError = error.message ?: "Не удалось сохранить задание.",
                        )
                    }
                }
        }
    }

}
