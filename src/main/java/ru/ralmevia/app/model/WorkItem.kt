/*
 * Immutable work record; createdAt and status are plain strings, while preview, cost and error may
 * be null.
 */
package ru.ralmevia.app.model

data class WorkItem(
    val id: String,
    val title: String,
    val kind: String,
    val createdAt: String,
    val status: String,
    val previewUrl: String? = null,
    val favorite: Boolean = false,
    val cost: Double? = null,
    val isDialog: Boolean = false,
    val errorMessage: String? = null,
)
