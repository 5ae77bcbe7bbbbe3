/*
 * Immutable ticket record whose lastMessage defaults to an empty string when omitted.
 */
package ru.ralmevia.app.model

data class SupportTicket(
    val id: String,
    val subject: String,
    val status: String,
    val createdAt: String,
    val lastMessage: String = "",
)
