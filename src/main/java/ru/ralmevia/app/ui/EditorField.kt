/*
 * Describes editor form controls as immutable data records; each variant holds the current value
 * and callbacks that receive changes, so the state lives with whoever builds them. Because
 * EditorField is sealed, a `when` over it can cover every variant without an else branch.
 */
package ru.ralmevia.app.ui

import ru.ralmevia.app.model.ImageModelInfo
import ru.ralmevia.app.model.ModelInfo

// ── Declarative option types ──────────────────────────────────────────────────

internal sealed class EditorField {
    /**
     * Every variant has this key, so code can tell fields apart without knowing their concrete
     * type.
     */
    abstract val key: String

    data class PromptField(
        override val key: String,
        val label: String,
        val placeholder: String,
        val value: String,
        val onChange: (String) -> Unit,
        val maxLines: Int = 7,
        val maxLength: Int? = null,
    ) : EditorField()

    /**
     * Lists ImageModelInfo entries, while ChatModelPickerField below takes ModelInfo and has no
     * label.
     */
    data class ModelPickerField(
        override val key: String,
        val label: String,
        val models: List<ImageModelInfo>,
        val value: String,
        val onChange: (String) -> Unit,
    ) : EditorField()

    data class ChatModelPickerField(
        override val key: String,
        val models: List<ModelInfo>,
        val value: String,
        val onChange: (String) -> Unit,
    ) : EditorField()

    data class CheckboxField(
        override val key: String,
        val label: String,
        val value: Boolean,
        val onChange: (Boolean) -> Unit,
    ) : EditorField()

    data class SingleLineField(
        override val key: String,
        val label: String,
        val placeholder: String,
        val value: String,
        val onChange: (String) -> Unit,
    ) : EditorField()

    data class ChoiceField(
        override val key: String,
        val label: String,
        val value: String,
        val options: List<ChoiceOption>,
        val onChange: (String) -> Unit,
    ) : EditorField()

    data class DropdownField(
        override val key: String,
        val label: String,
        val value: String,
        val options: List<Pair<String, String>>,
        val onChange: (String) -> Unit,
        val enabled: Boolean = true,
    ) : EditorField()

    /**
     * Items are held as strings in uris, and onAdd and onRemove each take one string rather than
     * the whole list.
     */
    data class ImagePickerField(
        override val key: String,
        val label: String,
        val maxItems: Int,
        val uris: List<String>,
        val onAdd: (String) -> Unit,
        val onRemove: (String) -> Unit,
    ) : EditorField()

    /**
     * A nullable error next to loading and onRetry lets one field stand for progress, failure or
     * neither.
     */
    data class CatalogStateField(
        override val key: String,
        val label: String,
        val loading: Boolean,
        val error: String?,
        val onRetry: () -> Unit,
    ) : EditorField()

    /**
     * Carries no value and no callback, only the key and label.
     */
    data class ComingSoonField(
        override val key: String,
        val label: String,
    ) : EditorField()
}
