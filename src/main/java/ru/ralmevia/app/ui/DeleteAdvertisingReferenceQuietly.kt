/*
 * Deletes one advertising reference through the repository, discarding any failure.
 */
package ru.ralmevia.app.ui

suspend fun ProductionAppViewModel.deleteAdvertisingReferenceQuietly(id: String) {
    runCatching { repo.deleteAdvertisingReference(id) }
}
