package ru.ralmevia.app.ui

import androidx.lifecycle.viewModelScope
import java.util.UUID
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import ru.ralmevia.app.data.BackendRepository
import ru.ralmevia.app.model.AppUiState

class ProductionAppViewModel(
    private val repo: BackendRepository,
    private val _state: MutableStateFlow<AppUiState>
) : AppViewModel() {

    override fun createAdvertisingQuote() {
        val current = _state.value
        val prompt = current.advertisingPromptPreview ?: return
        // The busy flag blocks a second request while one is in flight; a quote needs an approved
        // prompt preview.
        if (!current.advertisingPromptApproved || current.advertisingBusy) return
        // The old quote is cleared so a stale price isn't shown while the new one loads.
        _state.update {
            it.copy(
                advertisingBusy = true,
                advertisingQuote = null,
                error = null
            )
        }
        viewModelScope.launch {
            runCatching { repo.quoteAdvertisingImage(prompt) }
                .onSuccess { quote ->
                    _state.update { it.copy(advertisingBusy = false, advertisingQuote = quote) }
                }
                .onFailure { error ->
                    _state.update {
                        it.copy(
                            advertisingBusy = false,
                            error = error.message ?: "Не удалось рассчитать цену."
                        )
                    }
                }
        }
    }

    override fun confirmAdvertisingQuote() {
        val current = _state.value
        val prompt = current.advertisingPromptPreview ?: return
        if (!current.advertisingPromptApproved || current.advertisingBusy) return
        // Submission needs at least one reference with role "product"; otherwise an error is shown
        // and the busy flag stays unset.
        val hasProductReference = current.advertisingReferences.any { it.role == "product" }
        if (!hasProductReference) {
            _state.update { it.copy(error = "Добавьте фотографию товара.") }
            return
        }
        _state.update {
            it.copy(
                advertisingBusy = true,
                error = null
            )
        }
        viewModelScope.launch {
            runCatching {
                // The price is re-quoted right before submitting so the balance check uses the current figure.
                val quote = repo.quoteAdvertisingImage(prompt)
                // error() throws IllegalStateException, which runCatching turns into a failure, so
                // this message reaches onFailure as the shown error.
                if (!quote.hasEnoughBalance) error("Недостаточно средств. Пополните баланс.")
                // Reuses a pending client operation id when one exists, so a retried submission
                // sends the same id; a new random UUID is made only when none is pending.
                val clientOpId = _state.value.pendingClientOpId ?: UUID.randomUUID().toString()
                repo.submitAdvertisingImage(prompt, quote, clientOpId)
            }
                .onSuccess { receipt ->
                    val oldAssetIds = _state.value.advertisingReferences.map { it.assetId }
                    // The asset ids were read just above, before this update empties the
                    // references list; reading them afterwards would find none to release.
                    _state.update {
                        it.copy(
                            advertisingBusy = false,
                            advertisingResultReceipt = receipt,
                            advertisingQuote = null,
                            advertisingQuoteCurrent = false,
                            advertisingSourceFile = null,
                            advertisingReferences = emptyList(),
                            advertisingPromptPreview = null
                        )
                    }
                    // Each previous reference asset is released in its own coroutine.
                    oldAssetIds.forEach { assetId -> viewModelScope.launch { repo.releaseAdvertisingReference(assetId) } }
                    pollOperationUntilDone(receipt.id, "advertising_image")
                }
                .onFailure { error ->
                    _state.update {
                        it.copy(
                            advertisingBusy = false,
                            error = error.message ?: "Не удалось проверить цену или запустить генерацию."
                        )
                    }
                }
        }
    }

    override fun discardAdvertisingDraft() {
        // Ids are captured before the update below clears the list, or the delete call would get
        // an empty list.
        val referenceIds = _state.value.advertisingReferences.map { it.assetId }
        _state.update {
            it.copy(
                advertisingBusy = false,
                advertisingQuote = null,
                advertisingQuoteCurrent = false,
                advertisingPreviewUrl = null,
                advertisingPromptPreview = null,
                advertisingReferences = emptyList()
            )
        }
        viewModelScope.launch {
            repo.deleteAdvertisingAssets(referenceIds)
        }
    }

}
