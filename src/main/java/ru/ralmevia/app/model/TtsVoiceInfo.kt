/*
 * Immutable voice description made of four strings: id, emoji, gender, description.
 */
package ru.ralmevia.app.model

data class TtsVoiceInfo(
    val id: String,
    val emoji: String,
    val gender: String,
    val description: String,
)
