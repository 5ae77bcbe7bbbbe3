/*
 * Filter choices for a works list, each with its Russian display title.
 */
package ru.ralmevia.app.model

enum class WorksFilter(val title: String) {
    ALL("Все"),
    IMAGE("Картинки"),
    MUSIC("Музыка"),
    VOICE("Голос"),
    FAVORITES("Избранное"),
}
