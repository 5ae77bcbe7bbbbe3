/*
 * Turns a JSON error body into one message, or a generic text quoting the status code when nothing
 * usable is found.
 */
package ru.ralmevia.app.data

import org.json.JSONArray
import org.json.JSONObject

fun apiErrorMessage(json: JSONObject, status: Int): String {
    json.optJSONObject("error")?.optString("message")?.takeIf { it.isNotBlank() }?.let { return it }
    // Reached only when error.message is absent or blank; an array uses its first entry's msg.
    val detail = when (val value = json.opt("detail")) {
        is JSONArray -> value.optJSONObject(0)?.optString("msg").orEmpty()
        is JSONObject -> value.optString("message").ifBlank { value.toString() }
        null, JSONObject.NULL -> ""
        else -> value.toString()
    }
    return if (detail.isBlank()) "Запрос не выполнен. Код $status." else detail
}
