/*
 * Plain data record for one conversation; archived defaults to false.
 */
package ru.ralmevia.app.model

data class Conversation(
    val id: String,
    val title: String,
    val lastMessage: String,
    val updatedAt: String,
    val archived: Boolean = false,
)
