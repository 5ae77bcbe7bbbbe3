/*
 * Holds one model's display text, web and vision flags, and per-million-token USD prices, with a
 * markup defaulting to 1.8.
 */
package ru.ralmevia.app.model

data class ModelInfo(
    val id: String,
    val name: String,
    val description: String,
    val priceHint: String,
    val supportsWeb: Boolean = false,
    val supportsVision: Boolean = false,
    val inputPricePerMillionUsd: Double = 0.0,
    val outputPricePerMillionUsd: Double = 0.0,
    val chatMarkup: Double = 1.8,
    val rubPerUsd: Double = RUB_PER_USD
)
