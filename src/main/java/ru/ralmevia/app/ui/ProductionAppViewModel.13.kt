package ru.ralmevia.app.ui

import android.app.Application
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import ru.ralmevia.app.data.BackendRepository
import ru.ralmevia.app.model.AppUiState
import ru.ralmevia.app.model.isWorkHistoryTerminal

class ProductionAppViewModel(
    application: Application,
    private val repo: BackendRepository
) : AppViewModel(application) {
    private val _state = MutableStateFlow(AppUiState())
    private val state: StateFlow<AppUiState> = _state

    // Polls the operation every 2 seconds, up to 20 times, until it reaches a terminal status.
    private fun pollOperationUntilDone(opId: String, kind: String) {
        viewModelScope.launch {
            // Worst case is about 40 s (20 × 2 s plus request time). The first poll waits 2 s, and
            // a failed poll still uses up one of the 20 attempts.
            repeat(20) {
                delay(2000)
                val op = runCatching { repo.pollOperation(opId, kind) }
                    .onFailure { error ->
                        _state.update {
                            // The error is shown only while this operation is still the active
                            // one, so a newer operation's message is kept.
                            if (it.activeOperation?.id == opId) {
                                it.copy(
                                    busyMessage = "Не удалось проверить состояние генерации: ${error.message ?: "сеть недоступна"}"
                                )
                            } else it
                        }
                    }
                    .getOrNull() ?: return@repeat
                _state.update { it.copy(activeOperation = op) }

                // Refresh the balance after each successful poll.
                runCatching { repo.getBalance() }.onSuccess { balance ->
                    _state.update { it.copy(balance = balance) }
                }

                if (isWorkHistoryTerminal(op.status)) {
                    // Only "completed" or "done" reload history; other terminal statuses stop
                    // polling without a reload.
                    val completed = op.status.trim().equals("completed", true) || op.status.trim().equals("done", true)
                    if (completed) {
                        runCatching {
                            // Uses the filter and query current at completion, so the list matches
                            // what the user has selected now.
                            _state.value.let { s ->
                                repo.historyPage(s.worksFilter, offset = 0, query = s.worksQuery)
                            }
                        }.onSuccess { page ->
                            _state.update {
                                it.copy(
                                    generatedImages = page.items,
                                    worksHasMore = page.items.size < page.total
                                )
                            }
                        }.onFailure { error ->
                            _state.update {
                                it.copy(
                                    busyMessage = "Картинка создана, но история не обновилась: ${error.message}"
                                )
                            }
                        }
                    }
                    // Exiting here skips the give-up block below.
                    return@launch
                }
            }
            // Polling gave up: mark the still-running operation as failed.
            _state.update {
                val active = it.activeOperation
                // An operation replaced meanwhile, or already ending in a listed status (exact,
                // case-sensitive match), is left unchanged.
                if (active?.id == opId &&
                    active.status !in setOf("completed", "failed", "canceled", "cancelled", "partial")
                ) {
                    it.copy(
                        busyMessage = "Не удалось получить итоговый статус генерации.",
                        activeOperation = active.copy(
                            status = "failed",
                            error = "Генерация отвечает слишком долго. Проверьте соединение и откройте результат в разделе «Работы»."
                        )
                    )
                } else it
            }
        }
    }

}
