package ru.ralmevia.app.ui

import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import ru.ralmevia.app.data.BackendRepository
import ru.ralmevia.app.model.AppUiState
import ru.ralmevia.app.model.WorkItem
import ru.ralmevia.app.model.WorksFilter

class ProductionAppViewModel(private val repo: BackendRepository) : AppViewModel() {
    private val _state = MutableStateFlow(AppUiState())
    override val state: StateFlow<AppUiState> = _state

    // Incremented per works request so that stale responses are ignored.
    private var worksRequestId = 0

    override fun cancelOperation() {
        val operation = _state.value.activeOperation ?: return
        viewModelScope.launch {
            // Only image_ operations are cancelled on the backend. A failed cancel is ignored and
            // the operation is still cleared locally.
            runCatching { if (operation.kind.startsWith("image_")) repo.cancelImageJob(operation.id) }
            _state.update { it.copy(activeOperation = null, toast = "Операция отменена") }
        }
    }

    override fun refreshOperation() {
        val operation = _state.value.activeOperation ?: return
        viewModelScope.launch {
            // The result applies only if the same operation is still active, so a late response
            // cannot overwrite a cancelled or replaced one.
            runCatching { repo.pollOperation(operation.id, operation.kind) }
                .onSuccess { updated -> _state.update { s -> if (s.activeOperation?.id == operation.id) s.copy(activeOperation = updated) else s } }
                .onFailure { err -> _state.update { s -> if (s.activeOperation?.id == operation.id) s.copy(toast = "Не удалось обновить состояние: ${err.message ?: "сеть недоступна"}") else s } }
        }
    }

    override fun selectWorksFilter(filter: WorksFilter) {
        _state.update {
            it.copy(
                worksFilter = filter,
                worksQuery = "",
            )
        }
        loadWorksPage(reset = true, query = "")
    }

    override fun refreshWorks() {
        loadWorksPage(reset = true)
    }

    override fun loadMoreWorks() {
        val snapshot = _state.value
        // Appends only when nothing is loading, so two appends never use the same offset.
        if (!snapshot.worksLoading && !snapshot.worksLoadingMore && snapshot.worksHasMore) {
            loadWorksPage(reset = false)
        }
    }

    override fun searchWorks(query: String) {
        _state.update {
            it.copy(
                worksQuery = query,
            )
        }
        loadWorksPage(reset = true, query = query)
    }

    private fun loadWorksPage(reset: Boolean, query: String = _state.value.worksQuery) {
        // Every call, including a load-more, makes earlier requests stale, so a refresh discards a
        // pending append's result.
        val requestId = ++worksRequestId
        val snapshot = _state.value
        val filter = snapshot.worksFilter
        // An append continues from the number of rows already held.
        val offset = if (reset) 0 else snapshot.works.size
        _state.update {
            it.copy(
                worksLoading = reset,
                worksLoadingMore = !reset,
                worksError = null,
            )
        }
        viewModelScope.launch {
            runCatching { repo.historyPage(filter = filter, offset = offset, query = query) }
                .onSuccess { page ->
                    _state.update { state ->
                        if (requestId != worksRequestId) return@update state
                        // Duplicate ids are dropped, keeping the earlier copy, so rows repeated
                        // across pages are not shown twice. With 20 loaded, 20 fetched and 2
                        // repeats, merged has 38 rows, and a total of 50 keeps worksHasMore true.
                        val merged = if (reset) page.items else (state.works + page.items).distinctBy(WorkItem::id)
                        state.copy(
                            works = merged,
                            worksHasMore = merged.size < page.total,
                            worksLoading = false,
                            worksLoadingMore = false,
                            worksError = null,
                        )
                    }
                }
                .onFailure { err ->
                    _state.update { state ->
                        if (requestId != worksRequestId) return@update state
                        state.copy(
                            worksLoading = false,
                            worksLoadingMore = false,
                            worksError = err.message ?: "Не удалось загрузить работы.",
                        )
                    }
                }
        }
    }

}
