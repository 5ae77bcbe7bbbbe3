/*
 * Deletes each listed advertising reference, carrying on past any that fail.
 */
package ru.ralmevia.app.ui

suspend fun ProductionAppViewModel.deleteAdvertisingReferences(ids: List<String>) {
    ids.forEach { id -> runCatching { repo.deleteAdvertisingReference(id) } }
}
