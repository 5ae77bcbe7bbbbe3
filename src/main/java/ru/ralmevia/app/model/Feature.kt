/*
 * Builds a feature description from a JSON object and parses its fields one element at a time
 * through FieldSpec.parse.
 */
package ru.ralmevia.app.model

import org.json.JSONObject

data class Feature(
    val kind: String,
    val title: String,
    val description: String,
    val fields: List<FieldSpec>,
) {
    companion object {
        /**
         * The title comes from the label key, and getString throws JSONException if kind or label
         * is missing.
         */
        fun parse(j: JSONObject): Feature = Feature(
            kind = j.getString("kind"),
            title = j.getString("label"),
            description = j.str("description"),
            fields = j.objectList("fields").map(FieldSpec::parse),
        )
    }
}
