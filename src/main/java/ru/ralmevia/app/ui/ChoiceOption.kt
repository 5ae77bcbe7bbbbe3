/*
 * Holds one selectable value with its display label and an emoji that defaults to empty.
 */
package ru.ralmevia.app.ui

data class ChoiceOption(
    val value: String,
    val label: String,
    val emoji: String = "",
)
