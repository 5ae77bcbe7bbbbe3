/*
 * Describes an image model and looks up historical costs in three maps, all keyed by aspect ratio
 * and size.
 */
package ru.ralmevia.app.model

data class ImageModelInfo(
    val id: String,
    val label: String,
    val emoji: String,
    val description: String,
    val estCostUsd: Double,
    val sizes: List<String>,
    val historicalEstimates: Map<String, Double> = emptyMap(),
    val historicalSamples: Map<String, Int> = emptyMap(),
    val historicalUsers: Map<String, Int> = emptyMap(),
) {
    /**
     * The lookup key joins both parts with a pipe, so "16:9" and "1024" give "16:9|1024".
     */
    fun historicalEstimate(aspectRatio: String, size: String): Double? =
        historicalEstimates["$aspectRatio|$size"]

    fun historicalEstimateInfo(aspectRatio: String, size: String): HistoricalImagePrice? {
        val key = "$aspectRatio|$size"
        // Returns null when no average exists for the key. Missing sample or user counts become 0
        // instead.
        val price = historicalEstimates[key] ?: return null
        return HistoricalImagePrice(
            averageCostUsd = price,
            sampleCount = historicalSamples[key] ?: 0,
            distinctUserCount = historicalUsers[key] ?: 0,
        )
    }
    companion object {
        /** default модель. */
        const val DEFAULT_MODEL_ID = "google/gemini-2.5-flash-image"
    }
}
