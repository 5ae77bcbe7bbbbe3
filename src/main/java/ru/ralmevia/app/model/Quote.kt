/*
 * Priced offer with a cost, its ruble equivalent, a Long expiry, and a balance flag that defaults
 * to true.
 */
package ru.ralmevia.app.model

data class Quote(
    val id: String,
    val kind: String,
    val cost: Double,
    val costRub: Double = 0.0,
    val currency: String = "USD",
    val expiresAt: Long,
    val description: String = "",
    val hasEnoughBalance: Boolean = true
)
