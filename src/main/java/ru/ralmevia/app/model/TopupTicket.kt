/*
 * Immutable top-up record with a Double amount and an empty default comment.
 */
package ru.ralmevia.app.model

data class TopupTicket(
    val id: String,
    val amount: Double,
    val status: String,
    val createdAt: String,
    val comment: String = "",
)
