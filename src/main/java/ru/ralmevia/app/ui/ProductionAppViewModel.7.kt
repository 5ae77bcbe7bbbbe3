package ru.ralmevia.app.ui

import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import ru.ralmevia.app.data.BackendRepository
import ru.ralmevia.app.model.AdvertisingReference
import ru.ralmevia.app.model.AppUiState
import ru.ralmevia.app.model.CreationType

class ProductionAppViewModel : AppViewModel() {
    private val repo = BackendRepository()

    private val _state = MutableStateFlow(AppUiState())
    override val state: StateFlow<AppUiState> = _state.asStateFlow()

    override fun openEditor(type: CreationType) {
        _state.update { it.copy(editorOpenFor = type, creationParams = emptyMap(), prompt = "", advertisingMessage = null, creationError = null) }
        if (type in setOf(CreationType.IMAGE, CreationType.EDIT, CreationType.TTS_SINGLE, CreationType.TTS_DIALOG)) {
            refreshCreationCatalogs()
        }
    }

    override fun refreshCreationCatalogs() {
        // Does nothing when no editor is open.
        val requestedType = _state.value.editorOpenFor ?: return
        val needsImageModels = requestedType in setOf(CreationType.IMAGE, CreationType.EDIT)
        val needsTtsVoices = requestedType in setOf(CreationType.TTS_SINGLE, CreationType.TTS_DIALOG)
        // Returns early when every catalog this editor needs is already loading, so repeated calls
        // never start a second load for the same catalog.
        if (!((needsImageModels && !_state.value.imageModelsLoading) || (needsTtsVoices && !_state.value.ttsVoicesLoading))) return
        _state.update {
            it.copy(
                imageModelsLoading = it.imageModelsLoading || needsImageModels,
                imageModelsError = if (needsImageModels) null else it.imageModelsError,
                ttsVoicesLoading = it.ttsVoicesLoading || needsTtsVoices,
                ttsVoicesError = if (needsTtsVoices) null else it.ttsVoicesError,
            )
        }
        viewModelScope.launch { loadCreationCatalogs(needsImageModels = needsImageModels, needsTtsVoices = needsTtsVoices) }
    }

    override fun closeEditor() {
        // This check must run before editorOpenFor is cleared below.
        if (_state.value.editorOpenFor == CreationType.ADVERTISING_IMAGE) discardAdvertisingDraft()
        _state.update { it.copy(editorOpenFor = null, creationParams = emptyMap(), prompt = "") }
    }

    override fun setCreationParam(key: String, value: String) {
        _state.update { state ->
            val reset = state.editorOpenFor == CreationType.ADVERTISING_IMAGE
            val nextParams = state.creationParams + (key to value)
            state.copy(
                creationParams = nextParams,
                advertisingPromptPreview = if (reset) null else state.advertisingPromptPreview,
                advertisingPromptApproved = if (reset) false else state.advertisingPromptApproved,
                advertisingQuote = if (reset) null else state.advertisingQuote,
            )
        }
    }

    override fun attachAdvertisingReference(reference: AdvertisingReference) {
        var replacedId: String? = null
        _state.update { state ->
            if (state.advertisingReferences.any { it.assetId == reference.assetId }) return@update state
            val existedSameRole = state.advertisingReferences.firstOrNull { it.role == reference.role } != null
            // A reference with an existing role replaces that one, so the three-photo cap only
            // blocks adding a new role.
            if (!existedSameRole && state.advertisingReferences.size >= 3) {
                return@update state.copy(advertisingMessage = "Можно добавить фото товара, стиля и логотип — не больше трёх фото.")
            }
            replacedId = state.advertisingReferences.firstOrNull { it.role == reference.role }?.assetId
            // Changing the references invalidates any reviewed prompt and quote
            state.copy(
                advertisingMessage = null,
                advertisingReferences = state.advertisingReferences.filterNot { it.role == reference.role } + reference,
                advertisingPromptPreview = null,
                advertisingQuote = null,
                advertisingPromptApproved = false,
            )
        }
        // The delete runs outside update so it is launched at most once per call, and its failure
        // is ignored.
        replacedId?.let { viewModelScope.launch { runCatching { repo.deleteAdvertisingReference(it) } } }
    }

}
