/*
 * Holds one chat entry; the timestamp defaults to creation time in epoch milliseconds, and other
 * extras default to null.
 */
package ru.ralmevia.app.model

data class ChatMessage(val id: String, val text: String, val fromUser: Boolean, val timestamp: Long = System.currentTimeMillis(), val model: String? = null, val costUsd: Double? = null, val balanceUsd: Double? = null, val imageUri: String? = null)
