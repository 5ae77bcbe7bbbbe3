@file:JvmName("AppViewModelKt")

package ru.ralmevia.app.ui

import java.util.UUID

import ru.ralmevia.app.data.ApiClient
import ru.ralmevia.app.data.BackendRepository
import ru.ralmevia.app.model.CreationType

internal fun newId(): String = UUID.randomUUID().toString()

internal fun nowString(): String = "сейчас"

// Reads the repository's private "api" field via reflection.
fun BackendRepository.api(): ApiClient = javaClass.getDeclaredField("api").apply { isAccessible = true }.get(this) as ApiClient

/**
 * The when is an expression over the enum, so adding a CreationType forces a new branch here.
 * Several types share one backend kind, for example all five music types map to "music_generate".
 */
fun backendKind(type: CreationType): String = when (type) {
    CreationType.TEXT -> "image_generate"
    CreationType.IMAGE -> "image_generate"
    CreationType.ADVERTISING_IMAGE -> "advertising_image"
    CreationType.EDIT, CreationType.STUDIO_PRODUCT, CreationType.STUDIO_PERSON -> "image_edit"
    CreationType.TTS_SINGLE, CreationType.TTS_DIALOG -> "tts_single"
    CreationType.MUSIC_VOCAL, CreationType.MUSIC_INSTRUMENTAL, CreationType.MUSIC_OWN_LYRICS,
    CreationType.MUSIC_EXTEND, CreationType.MUSIC_COVER -> "music_generate"
    CreationType.VIDEO -> "image_generate"
}
