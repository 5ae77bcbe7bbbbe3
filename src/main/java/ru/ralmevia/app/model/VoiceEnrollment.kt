/*
 * Immutable voice enrollment record; consent defaults to false and both asset ids to null.
 */
package ru.ralmevia.app.model

data class VoiceEnrollment(
    val id: String,
    val name: String,
    val status: String,
    val consent: Boolean = false,
    val sampleAssetId: String? = null,
    val verificationAssetId: String? = null,
)
