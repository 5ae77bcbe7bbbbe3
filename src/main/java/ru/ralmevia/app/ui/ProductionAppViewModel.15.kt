package ru.ralmevia.app.ui

import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import ru.ralmevia.app.data.BackendRepository
import ru.ralmevia.app.model.AppUiState
import ru.ralmevia.app.model.Operation
import ru.ralmevia.app.model.WorkItem
import ru.ralmevia.app.model.WorksFilter
import ru.ralmevia.app.model.operationKindForWork
import ru.ralmevia.app.model.resultMimeTypeForWork

/**
 * Holds all screen state in one StateFlow and exposes it to the UI only as a read-only view.
 */
class ProductionAppViewModel(
    private val repo: BackendRepository,
) : AppViewModel() {
    private val _state = MutableStateFlow(AppUiState())
    override val state: StateFlow<AppUiState> = _state.asStateFlow()

    override fun toggleFavorite(workId: String) {
        viewModelScope.launch {
            // Read before the request so that, on failure, the work's favorite flag can be put
            // back to this value.
            val previous = _state.value.works.find { it.id == workId }?.favorite ?: false
            runCatching { repo.toggleFavorite(workId) }
                .onSuccess { nowFavorite ->
                    _state.update { s ->
                        val updated = s.works.map { if (it.id == workId) it.copy(favorite = nowFavorite) else it }
                        // Under the FAVORITES filter, a work that is no longer a favorite is
                        // removed so the list keeps matching the filter.
                        val filtered =
                            if (s.worksFilter == WorksFilter.FAVORITES && !nowFavorite) {
                                updated.filterNot { it.id == workId }
                            } else {
                                updated
                            }
                        s.copy(works = filtered)
                    }
                }
                .onFailure { e ->
                    _state.update { s ->
                        s.copy(
                            works = s.works.map { if (it.id == workId) it.copy(favorite = previous) else it },
                            errorMessage = "Не удалось изменить избранное: ${e.message ?: "нет связи с сервером"}",
                        )
                    }
                }
        }
    }

    /**
     * Открыть результат готовой работы как активную операцию (без генерации), не трогая ленту.
     */
    override fun openWork(work: WorkItem) {
        // The derived kind also selects the result MIME type passed below.
        val kind = operationKindForWork(work.kind, isDialog = work.isDialog)
        // The work is already finished, so progress is fixed at 100 and both timestamps take
        // createdAt.
        _state.update {
            it.copy(
                errorMessage = null,
                activeOperation =
                    Operation(
                        work.id,
                        kind,
                        work.title,
                        work.status,
                        100,
                        work.cost,
                        work.createdAt,
                        work.createdAt,
                        work.errorMessage,
                        work.previewUrl,
                        resultMimeTypeForWork(kind),
                    ),
                )
        }
    }

    /**
     * Точечное редактирование рекламной картинки по ссылке на неё.
     */
    override fun editAdvertisingImage(
        sourceUrl: String,
        prompt: String,
    ) {
        editWorkImage(sourceUrl, prompt, expectedKind = "advertising_image")
    }

    /**
     * Точечное редактирование картинки по ссылке [sourceUrl].
     * [expectedKind] передаётся бэкенду вместе с правкой и выбранной моделью.
     */
    fun editWorkImage(
        sourceUrl: String,
        prompt: String,
        expectedKind: String,
    ) {
        val s = _state.value
        if (s.advertisingBusy) return // уже идёт правка — не дублируем генерацию
        if (sourceUrl.isBlank()) {
            _state.update {
                it.copy(
                    errorMessage = "У этой работы нет доступной картинки. Обновите список и попробуйте ещё раз.",
                )
            }
            return
        }
        // The length check uses the trimmed text, so " ab " (2 characters) is rejected, but the
        // prompt is sent untrimmed.
        if (prompt.trim().length < 3) {
            _state.update { it.copy(errorMessage = "Опишите, что изменить (не меньше 3 символов).") }
            return
        }
        // A blank selected model falls back to the default image model.
        val model = s.selectedImageModelId.ifBlank { "google/gemini-2.5-flash-image" }

        // The flag is set before the request starts, so a second call made while it runs returns
        // at the busy check.
        _state.update { it.copy(advertisingBusy = true, errorMessage = null) }
        viewModelScope.launch {
            runCatching {
                repo.editWorkImageFromUrl(sourceUrl, prompt, model, expectedKind)
            }.onSuccess { op ->
                _state.update { it.copy(advertisingBusy = false, activeOperation = op) } // открыть флоу отслеживания
                // The flag is already cleared by this point, so another edit can start while this
                // operation is still being polled.
                pollOperationUntilDone(op.id, "image_edit")
            }.onFailure { e ->
                _state.update {
                    it.copy(
                        advertisingBusy = false,
                        errorMessage = e.message ?: "Не удалось отправить картинку на редактирование.",
                    )
                }
            }
        }
    }
}
