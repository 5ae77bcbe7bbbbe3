/*
 * Immutable value holding one message's id, text, sender flag and creation-time string.
 */
package ru.ralmevia.app.model

data class SupportMessage(
    val id: String,
    val text: String,
    val fromUser: Boolean,
    val createdAt: String,
)
