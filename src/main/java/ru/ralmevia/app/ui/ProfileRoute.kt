/*
 * Profile sections, each holding a Russian title string.
 */
package ru.ralmevia.app.ui

enum class ProfileRoute(val title: String) {
    OVERVIEW("Профиль"),
    TRANSACTIONS("Операции"),
    TOPUPS("Заявки на пополнение"),
    SUPPORT("Поддержка")
}
