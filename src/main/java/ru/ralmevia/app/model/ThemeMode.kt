/*
 * Three theme choices, each carrying a Russian display title for the UI.
 */
package ru.ralmevia.app.model

enum class ThemeMode(val title: String) {
    SYSTEM("Системная"),
    LIGHT("Светлая"),
    DARK("Тёмная"),
}
