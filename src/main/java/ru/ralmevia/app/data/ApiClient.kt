/*
 * ApiClient sends JSON and multipart requests to a fixed HTTPS base URL and downloads files from
 * it, taking the bearer token from the Vault session. call and callMultipart read the stored
 * access token and run execute or executeMultipart. On a 401 they retry exactly once with a token
 * from renewedAccess, which refreshes under a shared lock and writes the new session back to the
 * vault. Both executors build the URL from relative path segments and parse the body into a
 * JSONObject. They turn any non-2xx status into an ApiException. downloadBinary does not retry and
 * reads a size-bounded body.
 */
package ru.ralmevia.app.data

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import ru.ralmevia.app.model.ApiException
import ru.ralmevia.app.model.obj
import ru.ralmevia.app.model.str

/**
 * Единый слой взаимодействия с сервером: Bearer-токен, продление сессии при 401
 * (401 → refresh → повтор), Idempotency-Key, If-Match, единый формат ошибки
 * `{error:{code,message}}`. Базовый URL обязан быть HTTPS.
 */
class ApiClient(
    val baseUrl: String,
    private val vault: Vault,
) {
    /**
     * Validated base every request URL is built from; set once in init, so a bad base URL fails
     * the constructor rather than a later call.
     */
    private val base: HttpUrl

    // Базовый URL должен быть HTTPS и без логина/пароля в адресе.
    init {
        val parsed = baseUrl.toHttpUrl()
        // A string toHttpUrl cannot parse, or a failed require, throws IllegalArgumentException
        // from the constructor.
        require(parsed.isHttps && parsed.username.isEmpty() && parsed.password.isEmpty())
        base = parsed
    }

    // Редиректы отключены полностью. Таймауты: 20 с соединение / 45 с чтение / 60 с общий,
    // без авто-повтора при сбое соединения.
    private val http: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(20, TimeUnit.SECONDS)
        .readTimeout(45, TimeUnit.SECONDS)
        .callTimeout(60, TimeUnit.SECONDS)
        .retryOnConnectionFailure(false)
        .followRedirects(false)
        .followSslRedirects(false)
        .build()

    // Сериализует продление сессии при одновременных 401-ответах.
    private val refreshLock = Any()

    /**
     * Byte arrays compare by reference by default, so equals compares content; hashCode uses only
     * fieldName and bytes, which equal parts always share.
     */
    data class FilePart(val fieldName: String, val fileName: String, val mime: String, val bytes: ByteArray) {
        override fun equals(other: Any?): Boolean =
            other is FilePart && fieldName == other.fieldName && fileName == other.fileName &&
                mime == other.mime && bytes.contentEquals(other.bytes)

        override fun hashCode(): Int = fieldName.hashCode() * 31 + bytes.contentHashCode()
    }

    /**
     * Вызов API-эндпоинта. При `auth` запрос идёт с токеном доступа из хранилища.
     */
    suspend fun call(
        method: String,
        path: String,
        body: JSONObject? = null,
        auth: Boolean = true,
        key: String? = null,
        revision: String? = null,
        query: Map<String, String> = emptyMap(),
    ): JSONObject = withContext(Dispatchers.IO) {
        // With no stored session the token is an empty string, so an auth call fails on the next
        // line before any network traffic.
        var access = if (auth) vault.read().optJSONObject("session")?.str("access_token").orEmpty() else ""
        // Защищённый вызов без токена доступа сразу отклоняется.
        if (auth && access.isBlank()) throw ApiException(401, "UNAUTHENTICATED", "Войдите в аккаунт.")
        try {
            execute(method, path, body, access, key, revision, query)
        } catch (e: ApiException) {
            // Only one retry: if the repeated request also fails, even with 401, the exception
            // propagates, and calls with auth false never retry.
            if (e.status == 401 && auth) {
                execute(method, path, body, renewedAccess(e, access), key, revision, query)
            } else throw e
        }
    }

    // Продление сессии под блокировкой: если токен уже сменил другой вызов,
    // повтор идёт со свежим токеном; при 401/403 от продления хранилище очищается.
    private fun renewedAccess(e: ApiException, access: String): String = synchronized(refreshLock) {
        // Without a stored session nothing can be renewed, so the original 401 is rethrown.
        val s = vault.read().optJSONObject("session") ?: throw e
        // Two calls that failed with token A both reach here; the first refreshes to B, and the
        // second then sees B != A and reuses B instead of refreshing again.
        if (s.str("access_token") != access) {
            // Токен уже обновлён другим вызовом.
            s.str("access_token")
        } else {
            val rt = s.str("refresh_token")
            if (rt.isBlank()) throw e
            try {
                // The empty access argument leaves out the Authorization header, and calling
                // execute directly means a failed refresh is never retried itself.
                val refreshed = execute("POST", "auth/refresh",
                    obj("refresh_token" to rt), "", null, null, emptyMap())
                // Оба токена в ответе обязательны.
                require(refreshed.str("access_token").isNotBlank() &&
                        refreshed.str("refresh_token").isNotBlank())
                // The whole refresh response becomes the new session object, replacing the old
                // one.
                vault.edit { it.put("session", refreshed) }
                refreshed.getString("access_token")
            } catch (ex: ApiException) {
                // Only 401 or 403 clears the vault; every ApiException is rethrown, and a failed
                // require above leaves the vault untouched.
                if (ex.status == 401 || ex.status == 403) vault.clear(); throw ex
            }
        }
    }

    private fun execute(
        method: String, path: String, body: JSONObject?, access: String,
        idemKey: String?, ifMatch: String?, query: Map<String, String>,
    ): JSONObject {
        // Paths must be relative, with no scheme and no "..", so the URL cannot leave the base.
        require(!path.startsWith("/") && !path.contains("://") && !path.contains(".."))
        // "orders/42" becomes two encoded segments under the base path; a trailing slash adds an
        // empty segment.
        val url = base.newBuilder()
            .apply { path.split('/').forEach { addPathSegment(it) } }
            .apply { query.forEach { (k, v) -> addQueryParameter(k, v) } }
            .build()
        // Only POST, PATCH and PUT carry a body, and a null body is sent as "{}"; other methods
        // send none.
        val ctype = "application/json".toMediaType()
        val req = Request.Builder().url(url)
            .header("Accept", "application/json")
            .header("X-App-Version", "2")
            .apply { if (access.isNotBlank()) header("Authorization", "Bearer $access") }
            .apply { idemKey?.let { header("Idempotency-Key", it) } }
            .apply { ifMatch?.let { header("If-Match", it) } }
            .method(method, if (method in setOf("POST", "PATCH", "PUT")) (body ?: JSONObject()).toString().toRequestBody(ctype) else null)
            .build()
        // use() закрывает ответ после чтения тела.
        http.newCall(req).execute().use { resp ->
            val text = wrapIfArray(resp.body?.string().orEmpty())
            // A blank body becomes an empty object. An unparseable body throws IOException on
            // success, but on an error status it yields an empty object, so the status still
            // becomes an ApiException.
            val json = try { if (text.isBlank()) JSONObject() else JSONObject(text) }
                       catch (e: Exception) { if (resp.isSuccessful) throw IOException("Некорректный ответ сервера.") else JSONObject() }
            if (!resp.isSuccessful) {
                // Without an error.code the code is HTTP_ERROR; a Retry-After that is not a plain
                // number, such as an HTTP date, becomes 0.
                val err = json.optJSONObject("error") ?: JSONObject()
                throw ApiException(
                    resp.code,
                    err.str("code", "HTTP_ERROR"),
                    apiErrorMessage(json, resp.code),
                    resp.header("Retry-After")?.toLongOrNull() ?: 0L,
                )
            }
            return json
        }
    }

    /**
     * A top-level array is wrapped so the caller always gets an object: "[1,2]" becomes
     * {"items":[1,2]}; leading whitespace is ignored in the check.
     */
    private fun wrapIfArray(text: String): String =
        if (text.trimStart().startsWith("[")) """{"items":$text}""" else text

    /**
     * Multipart-загрузка: поля формы как текстовые части, файлы как бинарные части.
     */
    suspend fun callMultipart(
        path: String,
        fileParts: List<FilePart>,
        formFields: List<Pair<String, String>> = emptyList(),
        idempotencyKey: String? = null,
        auth: Boolean = true,
    ): JSONObject = withContext(Dispatchers.IO) {
        // Same token check and single 401 retry as call, sharing renewedAccess and its lock.
        val access = if (auth) vault.read().optJSONObject("session")?.str("access_token").orEmpty() else ""
        if (auth && access.isBlank()) throw ApiException(401, "UNAUTHENTICATED", "Войдите в аккаунт.")
        try {
            executeMultipart(path, fileParts, formFields, idempotencyKey, access, auth)
        } catch (e: ApiException) {
            if (e.status == 401 && auth) {
                executeMultipart(path, fileParts, formFields, idempotencyKey, renewedAccess(e, access), auth)
            } else throw e
        }
    }

    private fun executeMultipart(
        path: String,
        fileParts: List<FilePart>,
        formFields: List<Pair<String, String>>,
        idemKey: String?,
        access: String,
        auth: Boolean,
    ): JSONObject {
        // Same path rule as execute, but no query parameters are added.
        require(!path.startsWith("/") && !path.contains("://") && !path.contains(".."))
        val url = base.newBuilder()
            .apply { path.split('/').forEach { addPathSegment(it) } }
            .build()
        // Text fields go in first, then files, each in list order; an unparseable mime string
        // makes toMediaType throw before any request is sent.
        val body = MultipartBody.Builder().setType(MultipartBody.FORM).apply {
            formFields.forEach { (k, v) -> addFormDataPart(k, v) }
            fileParts.forEach { f ->
                addFormDataPart(f.fieldName, f.fileName, f.bytes.toRequestBody(f.mime.toMediaType()))
            }
        }.build()
        val req = Request.Builder().url(url)
            .header("Accept", "application/json")
            .header("X-App-Version", "2")
            .apply { if (access.isNotBlank()) header("Authorization", "Bearer $access") }
            .apply { idemKey?.let { header("Idempotency-Key", it) } }
            .post(body).build()
        // Response handling matches execute, including array wrapping and the error mapping.
        http.newCall(req).execute().use { resp ->
            val text = wrapIfArray(resp.body?.string().orEmpty())
            val json = try { if (text.isBlank()) JSONObject() else JSONObject(text) }
                       catch (e: Exception) { if (resp.isSuccessful) throw IOException("Некорректный ответ сервера.") else JSONObject() }
            if (!resp.isSuccessful) {
                val err = json.optJSONObject("error") ?: JSONObject()
                throw ApiException(
                    resp.code, err.str("code", "HTTP_ERROR"),
                    apiErrorMessage(json, resp.code),
                    resp.header("Retry-After")?.toLongOrNull() ?: 0L,
                )
            }
            return json
        }
    }

    /** Bytes of a downloaded file, its MIME type and the file name the server suggests. */
    class Binary(val bytes: ByteArray, val mimeType: String, val filenameHint: String?)

    /**
     * Downloads a finished output of this server (a URL relative to the base, or an absolute
     * HTTPS one) with the access token; redirects stay off and at most 12 MiB is read.
     */
    suspend fun downloadBinary(url: String): Binary = withContext(Dispatchers.IO) {
        /**
         * Relative links resolve against the base; resolve returns null for a string it cannot
         * turn into a URL.
         */
        val target = base.resolve(url) ?: throw IllegalArgumentException("Некорректная ссылка на файл.")
        require(target.isHttps &&
            target.username.isEmpty() && target.password.isEmpty()) { "Некорректная ссылка на файл." }
        /**
         * A token is required, but a 401 here is not refreshed or retried.
         */
        val access = vault.read().optJSONObject("session")?.str("access_token").orEmpty()
        if (access.isBlank()) throw ApiException(401, "UNAUTHENTICATED", "Войдите в аккаунт.")
        val req = Request.Builder().url(target)
            .header("X-App-Version", "2")
            .header("Authorization", "Bearer $access")
            .get().build()
        http.newCall(req).execute().use { resp ->
            if (!resp.isSuccessful) {
                // The error body is not read, so the code is always HTTP_ERROR with the status in
                // the message.
                throw ApiException(
                    resp.code, "HTTP_ERROR", "Не удалось загрузить файл. Код ${resp.code}.",
                    resp.header("Retry-After")?.toLongOrNull() ?: 0L,
                )
            }
            val body = resp.body ?: throw IOException("Сервер не вернул файл.")
            val out = ByteArrayOutputStream()
            // The read stops at 12 * 1024 * 1024 = 12,582,912 bytes.
            body.byteStream().use { MediaFiles.copyLimited(it, out, 12 * 1024 * 1024L) }
            // The name comes from Content-Disposition, without any folder part.
            val name = resp.header("Content-Disposition")
                ?.let { Regex("filename=\"?([^\";]+)").find(it)?.groupValues?.get(1) }
                ?.substringAfterLast('/')?.substringAfterLast('\\')?.trim()
                ?.takeIf { it.isNotBlank() }
            // Parameters are dropped from the MIME type: "text/plain; charset=utf-8" gives
            // "text/plain", and a missing type gives application/octet-stream. A header value of
            // filename="dir/report.pdf" gives the hint "report.pdf".
            Binary(
                out.toByteArray(),
                body.contentType()?.let { "${it.type}/${it.subtype}" } ?: "application/octet-stream",
                name,
            )
        }
    }
}
