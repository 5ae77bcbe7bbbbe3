package ru.ralmevia.app.model

/**
 * One uploaded reference image of an advertising brief: the server asset id, its role
 * ("product", "style" or "logo"), MIME type and the local URI shown as its preview.
 */
data class AdvertisingReference(
    val assetId: String,
    val role: String,
    val mimeType: String,
    val previewUrl: String,
)
