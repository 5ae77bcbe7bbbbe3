/*
 * Describes one ledger record: its amount, type, description and creation timestamp string.
 */
package ru.ralmevia.app.model

data class LedgerEntry(
    val id: String,
    val amount: Double,
    val type: String,
    val description: String,
    val createdAt: String,
)
