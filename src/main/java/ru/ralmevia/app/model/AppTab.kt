/*
 * Defines the five app tabs, each pairing a Russian display label with a Material icon from the
 * Compose icon set.
 */
package ru.ralmevia.app.model

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Chat
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.List
import androidx.compose.material.icons.filled.Person
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * Declaration order sets each entry's ordinal and the order of entries, so reordering the entries
 * changes any position derived from them.
 */
enum class AppTab(val title: String, val icon: ImageVector) {
    HOME("Главная", Icons.Filled.Home),
    CHAT("Чат", Icons.AutoMirrored.Filled.Chat),
    CREATE("Создать", Icons.Filled.Add),
    WORKS("Работы", Icons.Filled.List),
    PROFILE("Профиль", Icons.Filled.Person)
}
