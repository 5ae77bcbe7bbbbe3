/*
 * Turns backend JSON replies into app values. It maps a works filter to a history kind, picks the
 * job-status path for an operation kind, and builds Operation objects from job replies. Both job
 * parsers unwrap an optional "data" envelope, prefer "state" over "status", and rename "done" to
 * "completed". Small JSONObject and JSONArray helpers list nested objects and detect works made
 * from a user upload.
 */
package ru.ralmevia.app.data

import org.json.JSONArray
import org.json.JSONObject
import ru.ralmevia.app.model.Operation
import ru.ralmevia.app.model.WorksFilter
import ru.ralmevia.app.model.isMusicResultKind
import ru.ralmevia.app.model.isTtsResultKind
import ru.ralmevia.app.model.operationKindForWork
import ru.ralmevia.app.model.str
import ru.ralmevia.app.model.ttsOperationTitle

/**
 * Only the four named filters get a kind; every other filter falls to the else branch.
 */
internal fun historyKindForFilter(filter: WorksFilter): String = when (filter) {
    WorksFilter.IMAGE -> "image_gen"
    WorksFilter.MUSIC -> "music"
    WorksFilter.VOICE -> "voice"
    WorksFilter.FAVORITES -> "favorites"
    else -> ""
}

/**
 * Checks run in order, so any "music_" kind goes to the music path before the TTS and image tests.
 * Kinds matching none are polled under the generic operations path.
 */
internal fun operationStatusPath(kind: String, id: String): String = when {
    kind.startsWith("music_") -> "music/job/$id"
    isTtsResultKind(kind) -> "tts/job/$id"
    kind == "image_generate" || kind == "image_edit" -> "image/job/$id"
    else -> "operations/$id"
}

/**
 * fallbackKind is used only when the reply has no non-blank "kind".
 */
internal fun parseOperationResponse(response: JSONObject, fallbackKind: String): Operation {
    val payload = response.optJSONObject("data") ?: response
    // A reply with neither field counts as "queued".
    val status = payload.str("state", payload.str("status", "queued"))
        .let { if (it == "done") "completed" else it }
    val id = payload.str("job_id", payload.str("id"))
    // A reply without a non-blank "job_id" or "id" throws IllegalArgumentException instead of
    // yielding an operation.
    require(id.isNotBlank()) { "Сервер не вернул идентификатор операции." }
    val rawKind = payload.str("kind").ifBlank { fallbackKind }
    // A plain "tts" kind is narrowed through operationKindForWork using the "is_dialog" flag;
    // other kinds pass through unchanged.
    val kind = when (rawKind) {
        "tts" -> operationKindForWork(rawKind, payload.optBoolean("is_dialog"))
        else -> rawKind
    }
    // "result_url" wins over "audio_url", and blank in both gives a null URL.
    val url = payload.str("result_url").ifBlank { payload.str("audio_url") }.ifBlank { null }
    val resultMime = when {
        kind.startsWith("image_") || kind == "advertising_image" -> "image/*"
        isTtsResultKind(kind) -> "audio/wav"
        isMusicResultKind(kind) -> "audio/mpeg"
        else -> null
    }
    // Kinds not matched here use the kind string itself as the title.
    val title = when {
        kind == "advertising_image" -> "Рекламная картинка"
        kind.startsWith("image_") -> "Изображение"
        isTtsResultKind(kind) -> ttsOperationTitle(kind, status)
        else -> kind
    }
    // cost is set only when "cost_usd" is present and not JSON null, since optDouble would
    // otherwise give NaN.
    return Operation(
        id = id,
        kind = kind,
        title = title,
        status = status,
        progress = payload.optInt("progress"),
        cost = if (payload.has("cost_usd") && !payload.isNull("cost_usd")) payload.optDouble("cost_usd") else null,
        startedAt = "сейчас",
        resultUrl = url,
        errorMessage = payload.str("error").ifBlank { null },
        resultMimeType = resultMime
    )
}

/**
 * Unlike parseOperationResponse, this prefers "audio_url" over "result_url" and takes the kind
 * from dialog rather than the payload. Progress defaults to 100 for a completed job and 0
 * otherwise, and a MIME type is set only when a URL exists.
 */
internal fun parseTtsJobResponse(response: JSONObject, dialog: Boolean): Operation {
    val payload = response.optJSONObject("data") ?: response
    val id = payload.str("job_id", payload.str("id"))
    require(id.isNotBlank()) { "Сервер не вернул идентификатор озвучки." }
    val status = payload.str("state", payload.str("status", "queued"))
        .let { if (it == "done") "completed" else it }
    val url = payload.str("audio_url", payload.str("result_url")).ifBlank { null }
    return Operation(
        id = id,
        kind = if (dialog) "tts_dialog" else "tts_single",
        title = "Озвучка текста",
        status = status,
        progress = payload.optInt("progress", if (status == "completed") 100 else 0),
        cost = if (payload.has("cost_usd") && !payload.isNull("cost_usd")) payload.optDouble("cost_usd") else null,
        startedAt = "сейчас",
        resultUrl = url,
        errorMessage = payload.str("error").ifBlank { null },
        resultMimeType = url?.let { "audio/*" }
    )
}

/**
 * A null array gives an empty list, and non-object elements are skipped, so positions in the
 * result may not match the source.
 */
internal fun JSONArray?.objects(): List<JSONObject> =
    (0 until (this?.length() ?: 0)).mapNotNull { index -> this?.optJSONObject(index) }

/**
 * An "items" array is listed; an "items" key holding anything else yields an empty list rather
 * than falling through to the later lookups.
 */
internal fun JSONObject.itemObjects(): List<JSONObject> {
    optJSONArray("items")?.let { return it.objects() }
    if (has("items")) return emptyList()
    optJSONArray(null)?.let { return it.objects() }
    optJSONArray("")?.let { return it.objects() }
    return emptyList()
}

/**
 * Returns the nested object under key, or the receiver itself when that key holds no object.
 */
private fun JSONObject.obj(key: String = "obj"): JSONObject = optJSONObject(key) ?: this

/**
 * A work edited from a picture the user uploaded carries that upload's `ugc_source_id` (in the
 * item or in its `meta`); a work generated here does not, and is sent as `source_work_id`.
 */
internal fun isUgcSourceImageWork(json: JSONObject): Boolean =
    json.str("ugc_source_id").isNotBlank() || json.optJSONObject("meta")?.str("ugc_source_id").orEmpty().isNotBlank()
