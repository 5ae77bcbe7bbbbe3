package ru.ralmevia.app.ui

import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import ru.ralmevia.app.data.BackendRepository
import ru.ralmevia.app.model.AppUiState
import ru.ralmevia.app.model.WorksFilter

class ProductionAppViewModel(
    private val repo: BackendRepository,
) : AppViewModel() {
    private val _state = MutableStateFlow(AppUiState())
    override val state: StateFlow<AppUiState> = _state

    // Loads the account data in the background; optional sections fall back to
    // empty or previous values, while a profile/bootstrap failure is reported as a whole.
    private fun bootstrap() {

        // Loading flags are raised before the coroutine starts, so the UI shows progress at once;
        // both the success and failure branches clear them.
        _state.update {
            it.copy(
                imageModelsLoading = true,
                imageModelsError = null,
                ttsLoading = true,
                ttsError = null,
                profileLoading = true,
            )
        }
        viewModelScope.launch {
            // Only profileInfo and bootstrap can fail the whole load; any other section's failure
            // is absorbed below.
            runCatching {
                // Сначала получаем информацию о профиле и bootstrap
                repo.profileInfo()
                val bootstrap = repo.bootstrap()

                // Each optional section runs in order and falls back to an empty list on failure,
                // so one bad endpoint never drops the rest.
                val chatModels = runCatching { repo.chatModels() }.getOrElse { emptyList() }
                val chatHistory = runCatching { repo.chatHistory() }.getOrElse { emptyList() }
                val voices = runCatching { repo.myVoices() }.getOrElse { emptyList() }
                val works = runCatching { repo.history(WorksFilter.ALL) }.getOrElse { emptyList() }
                // Ledger, support and topup stay as Result so the state can keep the old value and
                // also show the error message.
                val ledger = runCatching { repo.ledger() }
                val support = runCatching { repo.supportTickets() }
                val topup = runCatching { repo.topupTickets() }
                val imageModels = runCatching { repo.imageModels() }.getOrElse { emptyList() }
                val ttsVoices = runCatching { repo.ttsVoices() }.getOrElse { emptyList() }

                // Empty chat models, voices and works keep the previous values, while empty image
                // or TTS lists replace them and set an error.
                _state.update {
                    it.copy(
                        isLoggedIn = true,
                        accountBooted = true,
                        balance = bootstrap.balance,
                        // Chat models
                        availableModels = chatModels.ifEmpty { it.availableModels },
                        selectedModelId = if (it.selectedModelId.isBlank())
                            chatModels.firstOrNull()?.id.orEmpty()
                        else it.selectedModelId,
                        service = true,
                        // Image models
                        imageModels = imageModels,
                        selectedImageModelId = imageModels.firstOrNull()?.id
                            ?: it.selectedImageModelId,
                        imageModelsLoading = false,
                        imageModelsError = if (imageModels.isEmpty())
                            "список моделей недоступен" else null,
                        // TTS
                        ttsVoices = ttsVoices,
                        ttsLoading = false,
                        ttsError = if (ttsVoices.isEmpty())
                            "список голосов недоступен" else null,
                        // History & account
                        chatHistory = chatHistory,
                        voices = voices.ifEmpty { it.voices },
                        works = works.ifEmpty { it.works },
                        wallet = bootstrap.wallet,
                        ledger = ledger.getOrElse { _ -> it.ledger },
                        topupTickets = topup.getOrElse { _ -> it.topupTickets },
                        supportTickets = support.getOrElse { _ -> it.supportTickets },
                        profileName = bootstrap.name,
                        profileLoading = false,
                        ledgerError = ledger.exceptionOrNull()?.message,
                        topupError = topup.exceptionOrNull()?.message,
                        supportError = support.exceptionOrNull()?.message,
                        lastSyncAt = System.currentTimeMillis(),
                    )
                }
            }.onFailure { e ->
                _state.update {
                    // On failure, earlier account data is left untouched; only the toast and the
                    // loading and error flags change.
                    it.copy(
                        toast = "Ошибка загрузки: ${e.message}",
                        imageModelsLoading = false,
                        imageModelsError = "Не удалось загрузить список моделей",
                        ttsLoading = false,
                        ttsError = "Не удалось загрузить список голосов",
                        profileLoading = false,
                    )
                }
            }
        }
        // This runs right away, without waiting for the launched load to finish.
        checkForUpdate()
    }

}
