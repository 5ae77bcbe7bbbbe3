package ru.ralmevia.app.model

/**
 * The advertising prompt drafted by the server: texts to put on the image, the image prompt,
 * the receipt that ties a later quote to this draft, and the generation settings.
 */
data class AdvertisingPromptPreview(
    val headline: String,
    val subheadline: String,
    val exactText: List<String>,
    val imagePrompt: String,
    val notes: String,
    val promptReceipt: String,
    val assistantCostUsd: Double,
    val references: List<AdvertisingReference>,
    val modelId: String,
    val aspectRatio: String,
    val size: String,
)
