/*
 * Fetches the image-model and TTS-voice catalogs the caller asks for, then merges the results into
 * the view model's state in a single update. A catalog that was not requested keeps its current
 * list, loading flag and error. A requested one clears its loading flag and records either the
 * failure message or an empty-list message. An empty or failed fetch keeps the old list and
 * selected model rather than wiping them.
 */
package ru.ralmevia.app.ui

import kotlinx.coroutines.flow.update

suspend fun ProductionAppViewModel.refreshCreationCatalogs(
    needsImageModels: Boolean,
    needsTtsVoices: Boolean
) {
    // Both fetches finish before the state update, so the update only merges results that are
    // already in hand.
    val imageResult = if (needsImageModels) runCatching { repo.imageModels() } else null
    val voiceResult = if (needsTtsVoices) runCatching { repo.ttsVoices() } else null
    _state.update { current ->
        current.copy(
            imageModels = imageResult?.getOrNull()?.takeIf { it.isNotEmpty() } ?: current.imageModels,
            selectedImageModelId = imageResult?.getOrNull()?.firstOrNull()?.id ?: current.selectedImageModelId,
            imageModelsLoading = false.takeIf { needsImageModels } ?: current.imageModelsLoading,
            imageModelsError = if (needsImageModels) {
                // A failure's message wins; a failure with no message, or an empty list, gives the
                // fixed empty-list text; a non-empty list clears the error to null.
                imageResult?.exceptionOrNull()?.message
                    ?: serverEmptyListMessage(imageResult?.getOrNull())
            } else {
                current.imageModelsError
            },
            ttsVoices = voiceResult?.getOrNull()?.takeIf { it.isNotEmpty() } ?: current.ttsVoices,
            ttsVoicesLoading = false.takeIf { needsTtsVoices } ?: current.ttsVoicesLoading,
            ttsVoicesError = if (needsTtsVoices) {
                voiceResult?.exceptionOrNull()?.message
                    ?: serverEmptyListMessage(voiceResult?.getOrNull())
            } else {
                current.ttsVoicesError
            }
        )
    }
}

private fun serverEmptyListMessage(list: List<*>?): String? =
    if (list == null || list.isEmpty()) "Сервер вернул пустой список" else null
