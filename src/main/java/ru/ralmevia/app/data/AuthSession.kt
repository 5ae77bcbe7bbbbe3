/*
 * Merges a token response into a copy of the stored session, replacing both tokens and keeping the
 * other fields.
 */
package ru.ralmevia.app.data

import org.json.JSONObject

fun mergeAuthSession(existing: JSONObject?, response: JSONObject): JSONObject {
    val access = response.optString("access_token").trim()
    val refresh = response.optString("refresh_token").trim()
    require(access.isNotEmpty()) { "Сервер не выдал токен доступа." }
    require(refresh.isNotEmpty()) { "Сервер не выдал токен обновления." }
    // The copy is parsed from existing's string form, so existing itself is never changed.
    return JSONObject(existing?.toString() ?: "{}")
        .put("access_token", access)
        .put("refresh_token", refresh)
}
