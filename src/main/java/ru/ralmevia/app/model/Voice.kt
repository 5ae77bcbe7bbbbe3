/*
 * Immutable voice entry; previewUrl may be null and language defaults to "ru".
 */
package ru.ralmevia.app.model

data class Voice(
    val id: String,
    val name: String,
    val isOwn: Boolean,
    val isDefault: Boolean,
    val previewUrl: String? = null,
    val language: String = "ru",
)
