/*
 * Immutable balance and reserved amounts as Double, both defaulting to zero, with ruble currency.
 */
package ru.ralmevia.app.model

data class Wallet(
    val balance: Double = 0.0,
    val reserved: Double = 0.0,
    val currency: String = "₽",
)
