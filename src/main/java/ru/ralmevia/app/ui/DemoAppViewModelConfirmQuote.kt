/*
 * Simulates a paid operation. It picks a repository call by quote kind, clears the quote and
 * deducts its cost, then advances progress in timed steps until it completes.
 */
package ru.ralmevia.app.ui

import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.update
import ru.ralmevia.app.model.Quote

internal suspend fun DemoAppViewModel.confirmQuote(quote: Quote) {
    // Unknown kinds fall back to image generation.
    val operation = when (quote.kind) {
        "image_generate" -> repo.generateImage(_state.value.creationPrompt, "default")
        "tts_single" -> repo.synthesize(_state.value.creationPrompt, "default")
        "music_generate" -> repo.generateMusic(_state.value.creationPrompt, "", false)
        else -> repo.generateImage(_state.value.creationPrompt, "default")
    }
    _state.update { it.copy(quote = null, balance = it.balance - quote.cost, activeOperation = operation) }
    repeat(3) {
        delay(700)
        // Stops early if the operation was cleared meanwhile.
        val current = _state.value.activeOperation ?: return
        // Progress starting at 0 becomes 25, 50, then 75, and is capped at 99 so only completion
        // reaches 100.
        _state.update { it.copy(activeOperation = current.copy(status = "running", progress = minOf(current.progress + 25, 99))) }
    }
    delay(700)
    _state.update { it.copy(activeOperation = it.activeOperation?.copy(status = "completed", progress = 100, finishedAt = nowString())) }
}
