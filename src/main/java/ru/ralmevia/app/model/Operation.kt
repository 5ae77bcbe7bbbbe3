/*
 * Records one tracked job with its kind, status, progress, optional cost, string timestamps, and
 * nullable error or result fields.
 */
package ru.ralmevia.app.model

data class Operation(
    val id: String,
    val kind: String,
    val title: String,
    val status: String,
    val progress: Int = 0,
    val cost: Double? = null,
    val startedAt: String,
    val finishedAt: String? = null,
    val errorMessage: String? = null,
    val resultUrl: String? = null,
    val resultMimeType: String? = null
)
