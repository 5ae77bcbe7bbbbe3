/*
 * Builds a local advertising prompt preview from form fields and current state, then stores it in
 * view-model state or records an error message. The exact texts collected from the fields are
 * listed in the preview and also embedded in the generated image prompt.
 */
package ru.ralmevia.app.ui

import kotlinx.coroutines.flow.update
import ru.ralmevia.app.model.AdvertisingPromptPreview
import ru.ralmevia.app.model.AppUiState

internal suspend fun DemoAppViewModel.prepareAdvertisingPrompt(fields: Map<String, String>, current: AppUiState) {
    runCatching {
        // getValue throws for a missing key, so an absent product_name, model_id, aspect_ratio or
        // size leads to onFailure.
        val product = fields.getValue("product_name")
        // Blank values are filtered out, so an empty price adds nothing to the joined text.
        val exact = listOfNotNull(
            fields["product_name"],
            fields["offer"],
            fields["price"],
            fields["article"]?.takeIf(String::isNotBlank)?.let { "Артикул: $it" },
        ).filter(String::isNotBlank)
        AdvertisingPromptPreview(
            headline = product,
            subheadline = fields["offer"].orEmpty(),
            exactText = exact,
            imagePrompt = "Создай рекламное изображение товара «$product». Сохрани товар по референсу. Используй точные надписи: ${exact.joinToString("; ")}. Не добавляй иных надписей, логотипов и водяных знаков. ${fields["style"].orEmpty()}",
            notes = "Демо-режим: локальный промпт",
            promptReceipt = "demo-receipt",
            assistantCostUsd = 0.0,
            references = current.advertisingReferences,
            modelId = fields.getValue("model_id"),
            aspectRatio = fields.getValue("aspect_ratio"),
            size = fields.getValue("size"),
        )
    }.onSuccess { preview -> _state.update { it.copy(advertisingPromptPreview = preview) } }
        .onFailure { error -> _state.update { it.copy(errorMessage = error.message ?: "Не удалось подготовить рекламную идею.") } }
}
