package ru.ralmevia.app.ui

import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import ru.ralmevia.app.data.BackendRepository
import ru.ralmevia.app.model.AdvertisingReference
import ru.ralmevia.app.model.AppUiState

class ProductionAppViewModel : AppViewModel() {
    private val repo = BackendRepository.create()
    private val _state = MutableStateFlow(AppUiState())

    override fun uploadAdvertisingReference(uri: String, role: String) {
        if (_state.value.advertisingBusy) return
        // Rejected picks arrive as "unsupported:<mime>;..."
        if (uri.startsWith("unsupported:")) {
            // For "unsupported:image/heic;x" this yields "image/heic".
            val mime = uri.substringAfter(':').substringBefore(';')
            val message = if (mime == "image/heic" || mime == "image/heif") {
                "Этот HEIC/HEIF-файл не удалось распознать. Выбери фото в формате JPG или PNG."
            } else {
                "Выбери изображение JPG, PNG или WebP."
            }
            _state.update { it.copy(advertisingError = message) }
            return
        }
        // Busy is set before launching, so a second call arriving before the upload finishes
        // returns at the guard above instead of starting another.
        _state.update { it.copy(advertisingBusy = true, advertisingError = null) }
        viewModelScope.launch {
            runCatching { repo.uploadAdvertisingReference(uri, role) }
                .onSuccess { reference ->
                    attachAdvertisingReference(reference)
                    _state.update { it.copy(advertisingBusy = false) }
                }
                .onFailure { error ->
                    _state.update { it.copy(advertisingBusy = false, advertisingError = error.message ?: "Не удалось загрузить фото.") }
                }
        }
    }

    override fun removeAdvertisingReference(assetId: String) {
        // An unknown asset id changes nothing and sends no delete.
        val reference = _state.value.advertisingReferences.firstOrNull { it.assetId == assetId } ?: return
        _state.update {
            it.copy(
                advertisingReferences = it.advertisingReferences - reference,
                browserTarget = null,
            )
        }
        // Removal is optimistic: the reference leaves the state first, and a failed delete is
        // swallowed, so it is never restored.
        viewModelScope.launch { runCatching { repo.deleteAdvertisingReference(assetId) } }
    }

}
