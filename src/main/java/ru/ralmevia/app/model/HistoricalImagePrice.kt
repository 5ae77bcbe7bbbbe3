/*
 * Holds an average image cost together with its sample and distinct-user counts.
 */
package ru.ralmevia.app.model

data class HistoricalImagePrice(
    val averageCostUsd: Double,
    val sampleCount: Int,
    val distinctUserCount: Int,
)
