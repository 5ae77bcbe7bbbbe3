/*
 * Stores an edited image prompt into the preview and marks it approved, or records an error
 * message in state if validation fails.
 */
package ru.ralmevia.app.ui

import kotlinx.coroutines.flow.update
import ru.ralmevia.app.model.AdvertisingPromptPreview

internal suspend fun DemoAppViewModel.approveAdvertisingPrompt(prompt: String, preview: AdvertisingPromptPreview) {
    runCatching {
        // Prompts shorter than 80 or longer than 4000 characters fail here.
        require(prompt.length in 80..4000)
        preview.copy(imagePrompt = prompt)
    }
        .onSuccess { approved -> _state.update { it.copy(advertisingPromptPreview = approved, advertisingPromptApproved = true) } }
        .onFailure { error -> _state.update { it.copy(errorMessage = error.message ?: "Не удалось сохранить задание.") } }
}
