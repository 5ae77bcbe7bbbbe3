package ru.ralmevia.app.ui

import androidx.lifecycle.viewModelScope
import java.util.UUID
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import ru.ralmevia.app.data.BackendRepository
import ru.ralmevia.app.model.AppUiState

class ProductionAppViewModel(
    private val repo: BackendRepository
) : AppViewModel() {

    private val _state = MutableStateFlow(AppUiState())
    override val state: StateFlow<AppUiState> = _state

    override fun calculateQuote(kind: String, params: Map<String, String>) {
        viewModelScope.launch {
            try {
                val quote = repo.quote(kind, params)
                _state.update { it.copy(quote = quote) }
            } catch (e: Exception) {
                // Any earlier quote is kept; a null message falls back to the unavailable text.
                _state.update { it.copy(error = "Не удалось получить цену: ${e.message ?: "сервер недоступен"}") }
            }
        }
    }

    override fun dismissQuote() {
        _state.update { it.copy(quote = null) }
    }

    /**
     * Подтверждение котировки: превращаем котировку в операцию и саму операцию
     * полим до завершения.
     */
    override fun confirmQuote() {
        val quote = _state.value.quote ?: return
        // Checked locally before any request; the quote stays in state.
        if (!quote.hasEnoughBalance) {
            _state.update { it.copy(error = "Недостаточно средств. Пополните баланс.") }
            return
        }
        // Один clientOpId на этот клик — по нему можно найти операцию,
        // если ответ на отправку не дошёл.
        val clientOpId = UUID.randomUUID().toString()
        // Stored before the request starts, so the id stays in state even if neither response
        // arrives.
        _state.update { it.copy(progressClientOpId = clientOpId) }
        viewModelScope.launch {
            try {
                val op = repo.submitOperation(quote.id, clientOpId)
                _state.update { it.copy(quote = null, generationProgressOp = op) }
                pollOperationUntilDone(op.id, op.kind)
            } catch (e: Exception) {
                // Сеть могла оборваться уже после того как сервер создал op —
                // пробуем найти его по тому же clientOpId. Если и этот запрос
                // падает, просим повторить попытку.
                try {
                    // The same clientOpId as the failed submit is reused, so this lookup can only
                    // find the operation that submit may have created.
                    val existing = repo.pollOperationByClientId(clientOpId)
                    _state.update { it.copy(quote = null, generationProgressOp = existing) }
                    pollOperationUntilDone(existing.id, existing.kind)
                } catch (inner: Exception) {
                    // The text carries the submit failure, not the lookup failure; the quote is
                    // cleared, so confirming again needs a new quote.
                    _state.update { it.copy(error = "Сетевая ошибка: ${e.message}. Повторите попытку.", quote = null) }
                }
            }
        }
    }

}
