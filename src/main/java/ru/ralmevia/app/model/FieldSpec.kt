/*
 * Describes one form field, parsed from a JSON object, whose children allow nested groups of
 * fields.
 */
package ru.ralmevia.app.model

import org.json.JSONObject

data class FieldSpec(
    val key: String,
    val label: String,
    val type: String = "text",
    val required: Boolean = false,
    val maxLength: Int = 10000,
    val options: List<Pair<String, String>> = emptyList(),
    val children: List<FieldSpec> = emptyList(),
    val maxItems: Int = 20,
    val hint: String = "",
    val mime: String = "*/*",
) {
    companion object {
        /**
         * Fields missing from the JSON fall back to the constructor defaults, for example
         * max_length to 10000 and max_items to 20. The "fields" array is parsed recursively into
         * children, and each option is read as a value-to-label pair.
         */
        fun parse(j: JSONObject): FieldSpec {
            return FieldSpec(
                key = j.getString("key"),
                label = j.getString("label"),
                type = j.str("type", "text"),
                required = j.optBoolean("required"),
                maxLength = j.optInt("max_length", 10_000),
                options = j.objectList("options").map { it.getString("value") to it.getString("label") },
                children = j.objectList("fields").map { parse(it) },
                maxItems = j.optInt("max_items", 20),
                hint = j.str("hint"),
                mime = j.str("mime", "*/*"),
            )
        }
    }
}
