/*
 * Describes one collection by key, title and path; its field lists, actions and delete flag
 * default to empty or false.
 */
package ru.ralmevia.app.model

data class CollectionSpec(
    val key: String,
    val title: String,
    val path: String,
    val permission: String = "",
    val createFields: List<FieldSpec> = emptyList(),
    val editFields: List<FieldSpec> = emptyList(),
    val canDelete: Boolean = false,
    val actions: List<ActionSpec> = emptyList()
)
