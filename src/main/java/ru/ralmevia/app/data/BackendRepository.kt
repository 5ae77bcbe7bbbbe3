/*
 * Wraps the backend HTTP API for the app's features: sign-in, profile and balance, chat, TTS,
 * image, music and advertising generation, image editing, history, support tickets and top-up
 * tickets. Most methods make one `api.call` or `api.callMultipart` and map the JSON reply field by
 * field into model types, filling in defaults where a field is absent. Image uploads first read
 * bytes through the content resolver on Dispatchers.IO and re-encode them as JPEG through one of
 * the two private normalizers. Paid work goes from a quote to a submit keyed by a client operation
 * id, and then to polling. Job replies go through `operation`, which passes the JSON and a kind
 * string to `parseOperationResponse`. The session is kept in `vault`: sign-in merges it in,
 * `isAuthenticated` reads its access token and `signOut` clears the vault.
 */
package ru.ralmevia.app.data

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.ImageDecoder
import android.net.Uri
import android.os.Build
import android.util.Base64
import androidx.core.net.toUri
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import ru.ralmevia.app.model.AdvertisingPromptPreview
import ru.ralmevia.app.model.AdvertisingReference
import ru.ralmevia.app.model.ChatMessage
import ru.ralmevia.app.model.Conversation
import ru.ralmevia.app.model.ImageModelInfo
import ru.ralmevia.app.model.LedgerEntry
import ru.ralmevia.app.model.ModelInfo
import ru.ralmevia.app.model.Operation
import ru.ralmevia.app.model.Quote
import ru.ralmevia.app.model.RUB_PER_USD
import ru.ralmevia.app.model.SupportMessage
import ru.ralmevia.app.model.SupportTicket
import ru.ralmevia.app.model.TopupTicket
import ru.ralmevia.app.model.TtsVoiceInfo
import ru.ralmevia.app.model.UpdateInfo
import ru.ralmevia.app.model.Voice
import ru.ralmevia.app.model.VoiceEnrollment
import ru.ralmevia.app.model.Wallet
import ru.ralmevia.app.model.WorkItem
import ru.ralmevia.app.model.WorksFilter
import ru.ralmevia.app.model.obj
import ru.ralmevia.app.model.str
import ru.ralmevia.app.model.strings

/**
 * Repository over the backend API. Voices, voice enrollments and works have no
 * endpoint here and return empty lists.
 */
class BackendRepository(
    val api: ApiClient,
    val vault: Vault,
    private val appContext: Context,
) {

    /**
     * The vault is read again on every access, so this is true only while the stored "session"
     * object holds a non-blank access_token. A missing session or token becomes an empty string
     * and so gives false.
     */
    val isAuthenticated: Boolean
        get() = !vault.read().optJSONObject("session")?.str("access_token").orEmpty().isBlank()

    suspend fun signInWithTelegram(initData: String): Boolean {
        // Length is checked before any request is made; init data outside 10..20000 characters
        // throws IllegalArgumentException with a user-facing message.
        require(initData.length in 10..20000) { "Некорректные данные Telegram." }
        // A new random UUID is generated for each call, so two sign-in attempts never share that
        // value.
        val r = api.call(
            "POST", "auth/telegram", obj("init_data" to initData), false,
            UUID.randomUUID().toString(),
        )
        // The reply is merged into whatever session is already stored, not written over it; the
        // merge rules belong to `mergeAuthSession`.
        val session = mergeAuthSession(vault.read().optJSONObject("session"), r)
        // Stored under the same "session" key that `isAuthenticated` reads.
        vault.edit { c -> c.put("session", session) }
        // Tells the caller whether this sign-in granted the welcome bonus; an absent flag counts
        // as false.
        return r.optBoolean("welcome_bonus_granted", false)
    }

    /**
     * Only the local vault is cleared, on the IO dispatcher; no request is sent to the server.
     */
    suspend fun signOut() = withContext(Dispatchers.IO) { vault.clear() }

    /**
     * `name` is null when the profile has neither a full name nor a username; `balance` comes from
     * whichever source `profileInfo` used.
     */
    data class ProfileInfo(val name: String?, val balance: Double)

    suspend fun profileInfo(): ProfileInfo {
        /**
         * Always costs one request and a second one only when /me lacks "balance". The fallback
         * reads "balance_usd" and defaults to 0.0.
         */
        val primary = api.call("GET", "me")
        // Without a balance in the profile, read it from /me/balance.
        val balance = if (primary.has("balance")) primary.optDouble("balance")
        else api.call("GET", "me/balance").optDouble("balance_usd", 0.0)
        val name = primary.str("full_name").trim()
        val username = primary.str("username").trim().removePrefix("@")
        return ProfileInfo(name.ifBlank { username.takeIf { it.isNotBlank() }?.let { "@$it" } }, balance)
    }

    data class Bootstrap(
        val balance: Double,
        val wallet: Wallet,
        val name: String? = null,
    )

    /**
     * Costs the same one or two requests as `profileInfo`; the balance is copied into a Wallet
     * whose currency is fixed to "$".
     */
    suspend fun bootstrap(): Bootstrap {
        val profile = profileInfo()
        return Bootstrap(
            balance = profile.balance,
            wallet = Wallet(balance = profile.balance, currency = "$"),
            name = profile.name,
        )
    }

    /**
     * Reads only "balance_usd" and defaults to 0.0 when it is absent, unlike `profileInfo`, which
     * first looks for "balance" on /me.
     */
    suspend fun getBalance(): Double =
        api.call("GET", "me/balance").optDouble("balance_usd", 0.0)

    // ---- Chat ----

    suspend fun chatModels(): List<ModelInfo> {
        // The reply groups models into "free" and "pro" arrays.
        val r = api.call("GET", "chat/models")
        val free = r.optJSONArray("free")
        val pro = r.optJSONArray("pro")
        // Free models come first and pro models after, each group in server order. The tier is not
        // passed to ModelInfo, so only the position in the list shows it.
        return (free.objects() + pro.objects()).map {
            // When the server omits pricing, both per-million prices default to 0.0, the markup to
            // 1.8 and the exchange rate to RUB_PER_USD.
            ModelInfo(
                it.str("id"), it.str("name"), it.str("description"),
                it.str("price"), it.optBoolean("supports_web"),
                it.optBoolean("multimodal"),
                it.optDouble("input_price_per_million_usd", 0.0),
                it.optDouble("output_price_per_million_usd", 0.0),
                it.optDouble("chat_markup", 1.8),
                it.optDouble("rub_per_usd", RUB_PER_USD),
            )
        }
    }

    /**
     * Only JSONException is caught here, so network and server errors from `api.call` still reach
     * the caller.
     */
    suspend fun imageModels(): List<ImageModelInfo> = try {
        val r = api.call("GET", "image/models")
        r.optJSONArray("models").objects().map {
            // A model with no sizes is given the single size "1K".
            val sizes = it.strings("sizes").ifEmpty { listOf("1K") }
            // Each key of the object becomes a map key with its value read by optDouble, so {"a":
            // 0.04} becomes mapOf("a" to 0.04). A missing object gives an empty map.
            val estimates = it.optJSONObject("historical_estimates")
                ?.let { j -> j.keys().asSequence().associateWith(j::optDouble) }
                ?: emptyMap()
            // Read with optInt, so a value that is not numeric becomes 0; the same holds for the
            // users map below.
            val samples = it.optJSONObject("historical_samples")
                ?.let { j -> j.keys().asSequence().associateWith(j::optInt) }
                ?: emptyMap()
            val users = it.optJSONObject("historical_users")
                ?.let { j -> j.keys().asSequence().associateWith(j::optInt) }
                ?: emptyMap()
            // A model with no emoji is shown with "🎨".
            ImageModelInfo(
                it.str("id"), it.str("label"), it.str("emoji", "🎨"),
                it.str("description"), it.optDouble("est_cost_usd", 0.0),
                sizes, estimates, samples, users,
            )
        }
    } catch (e: JSONException) {
        // An unreadable model entry yields an empty list; network and server errors reach the caller.
        emptyList()
    }

    suspend fun ttsVoices(): List<TtsVoiceInfo> {
        val r = api.call("GET", "tts/voices")
        return r.optJSONArray("voices").objects().map {
            TtsVoiceInfo(
                it.str("id"), it.str("emoji"), it.str("gender"), it.str("description"),
            )
        }
    }

    /** Published app version info; null when it cannot be read. */
    suspend fun fetchUpdateInfo(): UpdateInfo? = try {
        // The false flag is the same one the Telegram sign-in passes. Any exception here,
        // including network failure, makes the method return null.
        val r = api.call("GET", "apks/version.json", null, false)
        // A missing version_code or min_supported_code reads as 0, and a missing size as 0L.
        UpdateInfo(
            r.str("version_name"),
            r.optInt("version_code"),
            r.optLong("size_bytes", 0L),
            r.str("sha256"),
            r.str("changelog"),
            r.optInt("min_supported_code", 0),
        )
    } catch (e: Exception) {
        null
    }

    suspend fun chatHistory(): List<Conversation> {
        val r = api.call("GET", "chat/conversations")
        return r.optJSONArray("items").objects().map {
            // Conversations without a title get the same default title that `createConversation`
            // sends.
            Conversation(
                it.str("id"), it.str("title", "Новый диалог"),
                it.str("last_message"), it.str("updated_at"),
            )
        }
    }

    /** The caller chooses the conversation id. */
    suspend fun createConversation(id: String): Conversation {
        // The caller-supplied id is sent in the body; if the reply has no id, the local id is
        // kept.
        val r = api.call(
            "POST", "chat/conversations",
            obj("id" to id, "title" to "Новый диалог"),
        )
        // A new conversation starts with an empty last message.
        return Conversation(
            r.str("id", id), r.str("title", "Новый диалог"),
            "", r.str("updated_at"),
        )
    }

    suspend fun deleteConversation(id: String) {
        // The id is placed into the path as given, without encoding.
        api.call("DELETE", "chat/conversations/$id")
    }

    suspend fun conversationMessages(id: String): List<ChatMessage> {
        val r = api.call("GET", "chat/conversations/$id/messages")
        // Messages get synthetic ids built from the conversation id and the list index, so "c1"
        // gives "c1_0", "c1_1" and so on. These ids stay stable only while the server keeps the
        // same order.
        return r.optJSONArray("messages").objects().mapIndexed { i, m ->
            ChatMessage(
                "${id}_$i", m.str("content"),
                m.str("role") == "user",
                timestamp = m.optLong("created_at", System.currentTimeMillis()),
                model = m.str("model").ifBlank { null },
                costUsd = if (m.has("cost_usd")) m.optDouble("cost_usd") else null,
                balanceUsd = if (m.has("balance")) m.optDouble("balance") else null,
            )
        }
    }

    suspend fun sendMessage(
        conversationId: String, text: String, model: String, web: Boolean,
    ): ChatMessage {
        // Every call uses a new key, so calling again after a failure counts as a new request, not
        // a repeat of the old one.
        val r = api.call(
            "POST", "chat/send",
            obj(
                "conversation_id" to conversationId, "model_id" to model,
                "message" to text, "web_search" to web,
            ),
            key = UUID.randomUUID().toString(),
        )
        return chatReply(r, model)
    }

    suspend fun sendMessageWithPhoto(
        conversationId: String, text: String, model: String, web: Boolean, imageUri: String,
    ): ChatMessage = withContext(Dispatchers.IO) {
        require(imageUri.startsWith("content://") || imageUri.startsWith("file://")) {
            "Некорректный путь к изображению."
        }
        // The whole stream is read into memory with no size limit on this path; a null stream
        // becomes IllegalArgumentException.
        val raw = appContext.contentResolver.openInputStream(imageUri.toUri())?.use { it.readBytes() }
            ?: throw IllegalArgumentException("Не удалось открыть изображение.")
        // This path keeps full resolution: `normalizeEditReference` re-encodes at quality 94
        // without downscaling, unlike the data-URL overload.
        val normalized = normalizeEditReference(raw)
        // Only the bytes of the normalized pair are used; the part's mime type is fixed to
        // "image/jpeg".
        val files = listOf(ApiClient.FilePart("image", "chat.jpg", "image/jpeg", normalized.first))
        // Multipart form fields are strings, so the web flag is sent as "true" or "false".
        val fields = listOf(
            "conversation_id" to conversationId,
            "model_id" to model,
            "message" to text,
            "web_search" to web.toString(),
        )
        val r = api.callMultipart(
            "chat/send-with-image", files, fields,
            idempotencyKey = UUID.randomUUID().toString(),
        )
        chatReply(r, model)
    }

    suspend fun sendMessageWithPhoto(
        imageUri: String,
        conversationId: String,
        model: String,
        text: String,
        web: Boolean,
    ): ChatMessage = withContext(Dispatchers.IO) {
        // This overload sends the photo inside a JSON body instead of as a multipart file.
        val input = appContext.contentResolver.openInputStream(Uri.parse(imageUri))
            ?: throw IllegalArgumentException("Не удалось открыть выбранное фото.")
        val bytes = input.use { it.readBytes() }
        // The 8 MB limit (8,388,608 bytes) is checked on the raw file after it has been read in
        // full, before decoding.
        if (bytes.size > 8 * 1024 * 1024) {
            throw IllegalArgumentException("Фото слишком большое. Максимальный размер — 8 МБ.")
        }
        // Bounds the longest edge to 2048 px and aims for at most 5 MB of JPEG, which also bounds
        // the base64 string below.
        val jpegBytes = normalizeAdvertisingReference(bytes)
        // Фото уходит на сервер как data URL в поле images.
        val data = "data:image/jpeg;base64," +
            Base64.encodeToString(jpegBytes, Base64.NO_WRAP)
        // A new key per call, as with `sendMessage`.
        val key = UUID.randomUUID().toString()
        val response = api.call(
            "POST",
            "chat/send",
            obj(
                "conversation_id" to conversationId,
                "model_id" to model,
                "message" to text,
                "images" to JSONArray().put(data),
                "web_search" to web,
            ),
            key = key,
        )
        chatReply(response, model)
    }

    /** The assistant's reply to a chat send; a missing cost or balance becomes null. */
    private fun chatReply(r: JSONObject, model: String): ChatMessage {
        // Replies may come wrapped in "data" or flat at the top level; both shapes are read the
        // same way.
        val payload = r.optJSONObject("data") ?: r
        // The reply gets a random local id, not one from the server. The model falls back to the
        // one requested when the reply omits it.
        return ChatMessage(
            id = UUID.randomUUID().toString(),
            text = payload.str("reply"),
            fromUser = false,
            model = payload.str("model", model),
            costUsd = if (payload.has("cost_usd")) payload.optDouble("cost_usd") else null,
            balanceUsd = if (payload.has("balance")) payload.optDouble("balance") else null,
        )
    }

    suspend fun clearChat() {
        // Deletes history on the server only; nothing local is touched here.
        api.call("DELETE", "chat/history")
    }

    // ---- Voice ----

    suspend fun myVoices(): List<Voice> {
        // Every voice from this endpoint is marked as the user's own. The language defaults to
        // "en", and optString turns a numeric id into its text form.
        val r = api.call("GET", "voice/myvoices")
        return r.optJSONArray("voices").objects().map {
            Voice(
                id = it.optString("id"), name = it.str("voice_name"),
                isOwn = true, isDefault = it.optBoolean("is_default"),
                language = it.str("language", "en"),
            )
        }
    }

    /**
     * Always empty: no request is made.
     */
    fun voices(): List<Voice> = emptyList()
    /**
     * Always empty: no request is made.
     */
    fun voiceEnrollments(): List<VoiceEnrollment> = emptyList()

    // ---- Works & history ----

    data class HistoryPage(val items: List<WorkItem>, val total: Int)

    /**
     * Returns only the first page, with offset 0 and no search, so at most 40 items.
     */
    suspend fun history(filter: WorksFilter): List<WorkItem> = historyPage(filter, 0, null).items

    suspend fun ledger(): List<LedgerEntry> {
        val response = api.call("GET", "ledger")
        return response.optJSONArray("items").objects().map {
            // A ledger entry with no description uses its type as the description.
            LedgerEntry(
                id = it.str("id"),
                amount = it.optDouble("amount_usd", 0.0),
                type = it.str("type"),
                description = it.str("description", it.str("type")),
                createdAt = it.str("created_at"),
            )
        }
    }

    suspend fun historyPage(
        filter: WorksFilter,
        offset: Int,
        search: String?,
    ): HistoryPage {
        // The server kind string comes from `historyKindForFilter`; a blank kind means no kind
        // filter is sent.
        val kind = historyKindForFilter(filter)
        val query = buildMap {
            // Page size is fixed at 40, so callers page by passing offsets 0, 40, 80 and so on.
            put("limit", "40")
            put("offset", offset.toString())
            // For favorites the kind is left out, so favorites of every kind are listed together.
            if (kind.isNotBlank() && filter != WorksFilter.FAVORITES) put("kind", kind)
            // A blank or null search is left out; any other search is sent trimmed.
            if (!search.isNullOrBlank()) put("search", search.trim())
            if (filter == WorksFilter.FAVORITES) put("favorites_only", "true")
        }
        val response = api.call("GET", "history", query = query)
        val items = response.optJSONArray("items").objects().map {
            val meta = it.optJSONObject("meta")
            // The preview prefers result_url and falls back to result_path; it is null when both
            // are blank. Status defaults to "completed" and title to the kind.
            WorkItem(
                id = it.str("id"),
                title = it.str("title", it.str("kind")),
                kind = it.str("kind"),
                createdAt = it.str("created_at"),
                status = it.str("status", "completed"),
                previewUrl = it.str("result_url").takeIf(String::isNotBlank)
                    ?: it.str("result_path").takeIf(String::isNotBlank),
                favorite = it.optBoolean("favorite", false),
                cost = if (it.has("cost_usd") && !it.isNull("cost_usd"))
                    it.optDouble("cost_usd") else null,
                isDialog = meta?.optBoolean("is_dialog", false) ?: false,
                errorMessage = meta?.optString("error")?.takeIf(String::isNotBlank),
            )
        }
        // Without "total", the count of this page stands in, e.g. 40 for a full page.
        return HistoryPage(items, response.optInt("total", items.size))
    }

    /**
     * Always empty: no request is made.
     */
    fun works(filter: WorksFilter): List<WorkItem> = emptyList()

    // ---- Support tickets ----

    suspend fun supportTickets(): List<SupportTicket> =
        api.call("GET", "support/tickets").itemObjects().map {
            // Fields are positional: id, subject, status, created_at, last_message.
            SupportTicket(
                it.str("id"), it.str("subject"), it.str("status"),
                it.str("created_at"), it.str("last_message"),
            )
        }

    // ---- Top-up tickets ----

    suspend fun topupTickets(): List<TopupTicket> {
        val r = api.call("GET", "topup-tickets")
        return r.optJSONArray("items").objects().map {
            TopupTicket(
                id = it.opt("id")?.toString().orEmpty(),
                // Without `amount_rub`, fall back to `amount` scaled by 100.
                amount = if (it.has("amount_rub") && !it.isNull("amount_rub")) {
                    it.optDouble("amount_rub")
                } else {
                    // For example, an amount of 5.0 becomes 500.0; when both keys are missing the
                    // result is 0.0.
                    it.optDouble("amount", 0.0) * 100.0
                },
                status = it.str("status"),
                createdAt = it.str("created_at"),
                comment = it.str("comment", ""),
            )
        }
    }

    // ---- Generation ----

    suspend fun generateImage(prompt: String, model: String): Operation =
        submitJob("image/generate", obj(
            "prompt" to prompt, "model_id" to model, "aspect_ratio" to "1:1", "size" to "1K",
        ), "image_generate")

    /**
     * Uploads one reference image for an advertising brief and returns the
     * asset handle issued by the server.
     */
    suspend fun uploadAdvertisingReference(
        uri: Uri,
        role: String,
    ): AdvertisingReference = withContext(Dispatchers.IO) {
        val resolver = appContext.contentResolver
        // Only these three roles are allowed, and the role is checked before the file is opened.
        val allowed = setOf("product", "style", "logo")
        require(role in allowed) { "Неизвестный тип референса." }
        // The whole stream is read into memory; a URI that cannot be opened throws
        // IllegalArgumentException.
        val raw = resolver.openInputStream(uri)?.use { it.readBytes() }
            ?: throw IllegalArgumentException("Не удалось открыть фото.")
        // Files of 100 bytes or fewer are rejected before any decoding is attempted.
        require(raw.size > 100) { "Файл слишком маленький или повреждён." }
        val normalized = normalizeAdvertisingReference(raw)
        // No idempotency key is passed, unlike most other submit calls in this class.
        val response = api.callMultipart(
            path = "image/advertising/references",
            fileParts = listOf(
                ApiClient.FilePart("image", "reference.jpg", "image/jpeg", normalized),
            ),
            formFields = listOf("role" to role),
        )
        // Role and mime type are read back from the server's reply. The preview is the local URI,
        // so it works only while that URI stays readable.
        AdvertisingReference(
            assetId = response.str("asset_id"),
            role = response.str("role"),
            mimeType = response.str("mime_type", "image/jpeg"),
            previewUrl = uri.toString(),
        )
    }

    /**
     * Decodes the image with its longest edge bounded to 2048 px, encodes it as
     * JPEG and lowers the quality until it fits 5 MB; anything over 6 MB is rejected.
     */
    private fun normalizeAdvertisingReference(raw: ByteArray): ByteArray {
        // Bound for the longest edge, in pixels, on both decoding paths.
        val maxEdge = 2048
        val bitmap = try {
            // API 28 and above use ImageDecoder, which can scale while it decodes. Older versions
            // use BitmapFactory with power-of-two sampling.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                val source = ImageDecoder.createSource(ByteBuffer.wrap(raw))
                ImageDecoder.decodeBitmap(source) { decoder, info, _ ->
                    val longest = maxOf(info.size.width, info.size.height).coerceAtLeast(1)
                    if (longest > maxEdge) {
                        // For example, 4000x3000 gives scale 0.512 and a target of 2048x1536.
                        // Images already within 2048 keep their size.
                        val scale = maxEdge.toFloat() / longest
                        decoder.setTargetSize(
                            (info.size.width * scale).coerceAtLeast(1f).toInt(),
                            (info.size.height * scale).coerceAtLeast(1f).toInt(),
                        )
                    }
                    // The Canvas below is a software canvas, which cannot draw hardware bitmaps,
                    // so a software allocation is forced here.
                    decoder.allocator = ImageDecoder.ALLOCATOR_SOFTWARE
                }
            } else {
                // The first pass reads only the dimensions, without allocating pixels.
                val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
                BitmapFactory.decodeByteArray(raw, 0, raw.size, bounds)
                require(bounds.outWidth > 0 && bounds.outHeight > 0) {
                    "Не удалось прочитать файл как изображение."
                }
                var sample = 1
                // Halves until the longest edge fits. For 5000 px: 5000 > 2048, 2500 > 2048, 1250
                // fits, so the sample is 4 and the result is smaller than on the ImageDecoder
                // path.
                while (maxOf(bounds.outWidth, bounds.outHeight) / sample > maxEdge) sample *= 2
                BitmapFactory.decodeByteArray(
                    raw,
                    0,
                    raw.size,
                    BitmapFactory.Options().apply { inSampleSize = sample },
                ) ?: throw IllegalArgumentException("Формат фото не поддерживается устройством.")
            }
        } catch (e: Exception) {
            // Every decode failure, including the checks above, comes back as
            // IllegalArgumentException with the underlying message attached.
            throw IllegalArgumentException("Не удалось прочитать файл как изображение: ${e.message ?: "неподдерживаемый формат"}")
        }
        try {
            // JPEG has no alpha channel, so transparent areas are flattened onto white.
            val opaque = Bitmap.createBitmap(
                bitmap.width, bitmap.height, Bitmap.Config.ARGB_8888,
            )
            try {
                val canvas = Canvas(opaque)
                // The white fill must come before the draw so that transparent pixels end up
                // white.
                canvas.drawColor(android.graphics.Color.WHITE)
                canvas.drawBitmap(bitmap, 0f, 0f, null)
                // The JPEG quality starts at 88.
                var quality = 88
                var encoded: ByteArray
                // Tries qualities 88, 78, 68, 58 and 48, at most five encodes. It stops early once
                // the output is 5 MB or less.
                do {
                    val output = ByteArrayOutputStream()
                    check(opaque.compress(Bitmap.CompressFormat.JPEG, quality, output)) {
                        "Не удалось подготовить изображение."
                    }
                    encoded = output.toByteArray()
                    // Stops at 48 even when the output is still over 5 MB; the check below then
                    // decides.
                    if (encoded.size <= 5 * 1024 * 1024 || quality <= 48) break
                    quality -= 10
                } while (true)
                // Output between 5 and 6 MB at quality 48 is still accepted; anything larger is
                // rejected.
                require(encoded.size <= 6 * 1024 * 1024) {
                    "Фото слишком большое даже после сжатия."
                }
                return encoded
            } finally {
                // The copy is recycled even when encoding or the size check throws; the returned
                // byte array does not depend on either bitmap.
                opaque.recycle()
            }
        } finally {
            // The decoded bitmap is recycled last, after the copy, on every path out of this
            // block.
            bitmap.recycle()
        }
    }

    suspend fun deleteAdvertisingReference(assetId: String) {
        // Any failure is discarded, so this returns normally whether or not the server removed the
        // asset.
        runCatching { api.call("DELETE", "image/advertising/references/$assetId") }
    }

    /** Overload taking the image URI as a string. */
    suspend fun uploadAdvertisingReference(uri: String, role: String): AdvertisingReference =
        uploadAdvertisingReference(uri.toUri(), role)

    /** Has the server draft the advertising prompt from the brief fields and references. */
    suspend fun prepareAdvertisingPrompt(
        fields: Map<String, String>,
        refs: List<AdvertisingReference>,
        modelId: String,
    ): AdvertisingPromptPreview {
        val body = JSONObject().apply {
            // Every brief field goes in as a string, and the later puts replace any field with the
            // same key.
            fields.forEach { (k, v) -> put(k, v) }
            // Splits on commas without trimming, so "#fff,#000" becomes ["#fff","#000"] and "a, b"
            // becomes ["a"," b"]. An empty value gives an empty array.
            put(
                "brand_colors",
                JSONArray(fields["brand_colors"].orEmpty().split(",").filter { it.isNotBlank() }),
            )
            // Only asset ids are sent, in the order of `refs`.
            put("references", JSONArray(refs.map(AdvertisingReference::assetId)))
            // Written last, so it replaces any "model_id" taken from `fields`.
            put("model_id", modelId)
        }
        val response = api.call("POST", "image/advertising/prompt", body)
        // prompt_receipt is kept in the preview and sent with the approve, quote and submit steps.
        // Aspect ratio and size come from the local fields, with defaults "1:1" and "1K".
        return AdvertisingPromptPreview(
            headline = response.str("headline"),
            subheadline = response.str("subheadline"),
            exactText = response.strings("exact_text"),
            imagePrompt = response.str("image_prompt"),
            notes = response.str("notes"),
            promptReceipt = response.str("prompt_receipt"),
            assistantCostUsd = response.optDouble("assistant_cost_usd", 0.0),
            references = refs,
            modelId = modelId,
            aspectRatio = fields["aspect_ratio"] ?: "1:1",
            size = fields["size"] ?: "1K",
        )
    }

    /** Sends the user-edited prompt for approval and returns the updated preview. */
    suspend fun approveAdvertisingPrompt(
        preview: AdvertisingPromptPreview,
        editedPrompt: String,
    ): AdvertisingPromptPreview {
        // The receipt from the previous step goes back with the edited prompt.
        val body = obj(
            "image_prompt" to editedPrompt,
            "prompt_receipt" to preview.promptReceipt,
            "model_id" to preview.modelId,
        )
        val response = api.call("POST", "image/advertising/approve", body)
        // copy keeps modelId, aspectRatio and size. If the reply omits assistant_cost_usd, the
        // earlier cost is kept.
        return preview.copy(
            headline = response.str("headline"),
            subheadline = response.str("subheadline"),
            exactText = response.strings("exact_text"),
            imagePrompt = response.str("image_prompt"),
            notes = response.str("notes"),
            promptReceipt = response.str("prompt_receipt"),
            assistantCostUsd = response.optDouble("assistant_cost_usd", preview.assistantCostUsd),
            references = preview.references,
        )
    }

    suspend fun quoteAdvertisingImage(preview: AdvertisingPromptPreview): Quote {
        // This input matches the one built in `submitAdvertisingImage`, field for field.
        val input = JSONObject().apply {
            put("prompt", preview.imagePrompt)
            put("prompt_receipt", preview.promptReceipt)
            put("model_id", preview.modelId)
            put("aspect_ratio", preview.aspectRatio)
            put("size", preview.size)
            put("references", JSONArray(preview.references.map(AdvertisingReference::assetId)))
        }
        // The quote kind is fixed to "advertising_image".
        val raw = api.call("POST", "quotes", obj(
            "kind" to "advertising_image", "input" to input,
        ))
        val o = raw.optJSONObject("data") ?: raw
        // With org.json, optDouble without a default gives NaN for a missing cost_usd or cost_rub,
        // whereas `quote` defaults both to 0.0.
        return Quote(
            id = o.str("quote_id"), kind = o.str("kind"),
            cost = o.optDouble("cost_usd"), costRub = o.optDouble("cost_rub"),
            currency = o.str("currency", "USD"), expiresAt = o.optLong("expires_at"),
            description = o.str("description"),
            hasEnoughBalance = o.optBoolean("has_enough_balance"),
        )
    }

    suspend fun submitAdvertisingImage(
        preview: AdvertisingPromptPreview,
        quote: Quote,
        clientOpId: String,
    ): Operation {
        val input = JSONObject().apply {
            put("prompt", preview.imagePrompt)
            put("prompt_receipt", preview.promptReceipt)
            put("model_id", preview.modelId)
            put("aspect_ratio", preview.aspectRatio)
            put("size", preview.size)
            put("references", JSONArray(preview.references.map(AdvertisingReference::assetId)))
        }
        // clientOpId is both the body's client_operation_id and the request key, so a retry with
        // the same id repeats the same submission.
        val raw = api.call("POST", "operations", obj(
            "quote_id" to quote.id, "client_operation_id" to clientOpId, "input" to input,
        ), key = clientOpId)
        // Unwraps "data" when it is present, like the quote reply.
        return operation(raw.optJSONObject("data") ?: raw, "advertising_image")
    }

    /**
     * The title is the first 80 characters of the prompt and the preset is always "pop". Blank
     * lyrics are sent as JSON null.
     */
    suspend fun generateMusic(prompt: String, lyrics: String, instrumental: Boolean): Operation =
        submitJob("music/generate", obj(
            "preset_code" to "pop", "title" to prompt.take(80),
            "lyrics" to lyrics.ifBlank { JSONObject.NULL },
            "instrumental" to instrumental,
        ), "music_generate")

    suspend fun synthesize(
        text: String,
        voice: String,
        dialog: Boolean = false,
        voice2: String? = null,
    ): Operation {
        // A new key per call, so every call asks for a new synthesis.
        val r = api.call(
            "POST", "tts/synthesize",
            obj("text" to text, "voice" to voice, "dialog" to dialog, "voice2" to voice2),
            key = UUID.randomUUID().toString(),
        )
        // The dialog flag is passed on to `parseTtsJobResponse` together with the reply.
        return parseTtsJobResponse(r, dialog)
    }

    /** Re-encodes the image as JPEG, dropping its metadata, with the EXIF
     *  orientation applied to the pixels. */
    private fun normalizeEditReference(raw: ByteArray): Pair<ByteArray, String> {
        // Neither path downscales. Orientation is applied by hand only on the BitmapFactory path
        // below.
        val decoded = if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P) {
            val source = android.graphics.ImageDecoder.createSource(java.nio.ByteBuffer.wrap(raw))
            android.graphics.ImageDecoder.decodeBitmap(source) { decoder, _, _ ->
                decoder.allocator = android.graphics.ImageDecoder.ALLOCATOR_SOFTWARE
            }
        } else {
            val options = android.graphics.BitmapFactory.Options().apply {
                // The decoded bitmap is mutable.
                inSampleSize = 1
                inMutable = true
            }
            val bitmap = android.graphics.BitmapFactory.decodeByteArray(raw, 0, raw.size, options)
                ?: throw IllegalArgumentException("Формат изображения не поддерживается устройством.")
            // The orientation tag is read from the same bytes; without a tag it is
            // ORIENTATION_NORMAL and the matrix stays identity.
            val exif = androidx.exifinterface.media.ExifInterface(raw.inputStream())
            val orientation = exif.getAttributeInt(
                androidx.exifinterface.media.ExifInterface.TAG_ORIENTATION,
                androidx.exifinterface.media.ExifInterface.ORIENTATION_NORMAL,
            )
            val matrix = android.graphics.Matrix()
            // Each EXIF orientation maps to a rotation and/or mirror; the 90 and 270 cases swap
            // width and height.
            when (orientation) {
                androidx.exifinterface.media.ExifInterface.ORIENTATION_FLIP_HORIZONTAL ->
                    matrix.postScale(-1f, 1f)
                androidx.exifinterface.media.ExifInterface.ORIENTATION_ROTATE_180 ->
                    matrix.postRotate(180f)
                androidx.exifinterface.media.ExifInterface.ORIENTATION_FLIP_VERTICAL ->
                    matrix.postScale(1f, -1f)
                // Transpose is a 90-degree turn followed by a horizontal mirror.
                androidx.exifinterface.media.ExifInterface.ORIENTATION_TRANSPOSE -> {
                    matrix.postRotate(90f); matrix.postScale(-1f, 1f)
                }
                androidx.exifinterface.media.ExifInterface.ORIENTATION_ROTATE_90 ->
                    matrix.postRotate(90f)
                // Transverse is a 270-degree turn followed by a horizontal mirror.
                androidx.exifinterface.media.ExifInterface.ORIENTATION_TRANSVERSE -> {
                    matrix.postRotate(270f); matrix.postScale(-1f, 1f)
                }
                androidx.exifinterface.media.ExifInterface.ORIENTATION_ROTATE_270 ->
                    matrix.postRotate(270f)
            }
            // Filtering is on so that the transformed pixels are smoothed.
            android.graphics.Bitmap.createBitmap(
                bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true,
            )
        }
        return try {
            val out = java.io.ByteArrayOutputStream()
            // Encodes at quality 94, a single pass with no size loop.
            check(decoded.compress(android.graphics.Bitmap.CompressFormat.JPEG, 94, out)) {
                "Не удалось подготовить исходную картинку."
            }
            // The mime type returned is always "image/jpeg".
            out.toByteArray() to "image/jpeg"
        } finally { decoded.recycle() }
    }

    /** Reads and normalizes the picked image on the IO dispatcher, then submits it for editing. */
    suspend fun editImageFromUri(
        uriString: String,
        prompt: String,
        modelId: String,
        aspectRatio: String,
        size: String,
    ): Operation = withContext(Dispatchers.IO) {
        val uri = Uri.parse(uriString)
        val resolver = appContext.contentResolver
        val mime = resolver.getType(uri) ?: "image/jpeg"
        if (!mime.startsWith("image/")) {
            throw IllegalArgumentException("Выберите изображение.")
        }
        // Reads in 64 KB chunks and stops as soon as the total passes 12 MB (12,582,912 bytes),
        // without reading the rest.
        val rawBytes = resolver.openInputStream(uri)?.use { input ->
            val out = ByteArrayOutputStream()
            val buf = ByteArray(64 * 1024)
            var total = 0
            var n: Int
            // read returns -1 at the end of the stream, which ends the loop; 0-byte reads just go
            // round again.
            while (input.read(buf).also { n = it } >= 0) {
                total += n
                if (total > 12 * 1024 * 1024) {
                    throw IllegalArgumentException("Изображение больше 12 МБ.")
                }
                out.write(buf, 0, n)
            }
            out.toByteArray()
        } ?: throw IllegalArgumentException("Не удалось открыть изображение.")
        // Files of 100 bytes or fewer are rejected before decoding.
        if (rawBytes.size <= 100) {
            throw IllegalArgumentException("Файл повреждён или слишком маленький.")
        }
        val (editBytes, editMime) = normalizeEditReference(rawBytes)
        val sourceName = if (editMime == "image/png") "reference.png" else "reference.jpg"
        // No idempotency key is passed here.
        val data = api.callMultipart(
            "image/edit",
            fileParts = listOf(
                ApiClient.FilePart("image", sourceName, editMime, editBytes),
            ),
            formFields = listOf(
                "prompt" to prompt,
                "model_id" to modelId,
                "aspect_ratio" to aspectRatio,
                "size" to size,
            ),
        )
        // The reply is parsed as it is, without unwrapping "data".
        operation(data, "image_edit")
    }

    /** Multipart image edit; the optional idempotency key marks repeated submissions. */
    suspend fun editImage(
        imageBytes: ByteArray,
        imageFilename: String,
        mime: String,
        prompt: String,
        modelId: String,
        aspectRatio: String = "1:1",
        size: String = "1K",
        strength: Double = 0.7,
        idempotencyKey: String? = null,
    ): Operation {
        // The bytes are sent as given, without normalization.
        val files = listOf(ApiClient.FilePart("image", imageFilename, mime, imageBytes))
        val fields = listOf(
            "prompt" to prompt, "model_id" to modelId,
            "aspect_ratio" to aspectRatio, "size" to size,
            "strength" to strength.toString(),
        )
        val r = api.callMultipart("image/edit", files, fields, idempotencyKey)
        return operation(r, "image_edit")
    }

    /** Edits a finished work from the account history; the work id and a fresh UUID form the
     *  idempotency key of the edit request, so each new edit of the same work runs. */
    suspend fun editWorkImageFromUrl(
        sourceUrl: String,
        prompt: String,
        modelId: String,
        expectedKind: String,
    ): Operation = withContext(Dispatchers.IO) {
        val parsed = Uri.parse(sourceUrl)
        // Only the path is checked, not the host.
        val path = parsed.encodedPath ?: error("Непонятный адрес готового изображения.")
        require(path.contains("/api/v1/outputs/")) { "Можно редактировать только готовую работу." }
        // The work id is the last path segment, e.g. ".../api/v1/outputs/12345" gives "12345"; it
        // must be 1 to 12 digits.
        val id = path.substringAfterLast('/')
        require(id.matches(Regex("""\d{1,12}"""))) { "Некорректный идентификатор готовой работы." }
        // Only the 80 newest history items are searched, so an older work fails here even when it
        // exists.
        val snapshot = api.call("GET", "history", query = mapOf("limit" to "80")).optJSONArray("items")
            .objects()
            .firstOrNull { it.str("id") == id }
            ?: throw IllegalArgumentException("Готовая работа не найдена в действующей истории аккаунта.")
        // Results of earlier edits are accepted too, so an edit can be edited again.
        require(snapshot.str("kind") in setOf(expectedKind, "image_edit")) {
            "Эта работа относится к другому приложению и не может открыться здесь."
        }
        require(snapshot.str("status") == "completed") { "Редактировать можно только завершённую работу." }

        // This decides which form field names the source work below.
        val isUgc = isUgcSourceImageWork(snapshot)

        // Downloads the full source URL, including any query string.
        val downloaded = api.downloadBinary(parsed.toString())
        val files = listOf(
            ApiClient.FilePart(
                "image",
                downloaded.filenameHint ?: "${expectedKind.replace('_', '-')}-$id.jpg",
                downloaded.mimeType,
                downloaded.bytes,
            ),
        )
        val fields = listOf(
            "prompt" to prompt,
            "model_id" to modelId,
            "aspect_ratio" to "1:1",
            "size" to "1K",
            if (isUgc) "ugc_source_id" to id else "source_work_id" to id,
        )
        val raw = api.callMultipart(
            path = "image/edit",
            fileParts = files,
            formFields = fields,
            idempotencyKey = "edit-${expectedKind.replace('_', '-')}-$id-${UUID.randomUUID()}",
        )
        operation(raw.optJSONObject("data") ?: raw, "image_edit")
    }

    /** Edits a finished advertising image. */
    suspend fun editAdvertisingImageFromUrl(
        sourceUrl: String,
        prompt: String,
        modelId: String,
    ): Operation = editWorkImageFromUrl(
        sourceUrl = sourceUrl,
        prompt = prompt,
        modelId = modelId,
        expectedKind = "advertising_image",
    )


    // ---- Studio ----

    /**
     * Редактирование товара через `image/edit`. Загружается только первое фото;
     * число остальных референсов дописывается в промпт.
     */
    suspend fun studioProduct(
        referenceImages: List<Triple<ByteArray, String, String>>, // bytes, filename, mime
        prompt: String,
        modelId: String,
        background: String = "studio",
        angle: String = "front",
        aspectRatio: String = "1:1",
        size: String = "1K",
        idempotencyKey: String? = null,
    ): Operation {
        // Every reference is turned into a part, but only the first is uploaded.
        val parts = referenceImages.mapIndexed { idx, (bytes, fname, mime) ->
            ApiClient.FilePart("image", "ref_${idx}_$fname", mime, bytes)
        }
        // An empty list throws NoSuchElementException here.
        val firstImage = parts.first()
        // Three references add "\nAdditional reference images (2): provided by user" to the
        // prompt; a single reference adds nothing.
        val extraRefs = if (referenceImages.size > 1) {
            "\nAdditional reference images (${referenceImages.size - 1}): provided by user"
        } else ""
        val finalPrompt = prompt + extraRefs
        // Background and angle are sent as plain form fields next to the prompt.
        val fields = listOf(
            "prompt" to finalPrompt,
            "model_id" to modelId,
            "aspect_ratio" to aspectRatio,
            "size" to size,
            "background" to background,
            "angle" to angle,
        )
        val r = api.callMultipart(
            "image/edit", listOf(firstImage), fields,
            idempotencyKey = idempotencyKey,
        )
        return operation(r, "image_edit")
    }

    /**
     * Редактирование фото человека через `image/edit` по первому референсу
     * и готовому промпту.
     */
    suspend fun studioPerson(
        referenceImages: List<Triple<ByteArray, String, String>>,
        prompt: String,
        modelId: String,
        aspectRatio: String = "1:1",
        size: String = "1K",
        idempotencyKey: String? = null,
    ): Operation {
        // An empty list throws IllegalArgumentException before anything is sent.
        val first = referenceImages.firstOrNull()
            ?: throw IllegalArgumentException("Нужен хотя бы один референс")
        // Only the first reference is sent, named "person_" plus its given filename, with its own
        // mime type.
        val files = listOf(
            ApiClient.FilePart("image", "person_${first.second}", first.third, first.first)
        )
        val fields = listOf(
            "prompt" to prompt,
            "model_id" to modelId,
            "aspect_ratio" to aspectRatio,
            "size" to size,
        )
        val r = api.callMultipart("image/edit", files, fields, idempotencyKey)
        return operation(r, "image_edit")
    }

    private suspend fun submitJob(path: String, body: JSONObject, kind: String): Operation {
        // A new key per call, so each call starts a new job.
        val r = api.call("POST", path, body, key = UUID.randomUUID().toString())
        return operation(r, kind)
    }

    /**
     * Parsed with kind "image_generate".
     */
    suspend fun getImageJob(id: String): Operation =
        operation(api.call("GET", "image/job/$id"), "image_generate")

    /**
     * Parsed with kind "music_generate".
     */
    suspend fun getMusicJob(id: String): Operation =
        operation(api.call("GET", "music/job/$id"), "music_generate")

    /**
     * Always parsed as "tts_single", including for dialog jobs.
     */
    suspend fun getTtsJob(id: String): Operation =
        operation(api.call("GET", "tts/job/$id"), "tts_single")

    suspend fun cancelImageJob(id: String) {
        // The id is placed into the path as given.
        api.call("DELETE", "image/job/$id")
    }

    /**
     * Опрос статуса операции; путь запроса зависит от `kind`.
     */
    suspend fun pollOperation(id: String, kind: String = "operation"): Operation {
        // The same kind picks the status path and is then passed to the parser.
        val r = api.call("GET", operationStatusPath(kind, id))
        return operation(r, kind)
    }

    /**
     * Uses the default kind "operation".
     */
    suspend fun pollOperationById(id: String): Operation = pollOperation(id)

    suspend fun quote(kind: String, params: Map<String, String>): Quote {
        // Every parameter is sent as a string inside "input".
        val body = obj("kind" to kind, "input" to JSONObject(params))
        val raw = api.call("POST", "quotes", body)
        val o = raw.optJSONObject("data") ?: raw
        // Unlike `quoteAdvertisingImage`, missing costs default to 0.0 here.
        return Quote(
            id = o.str("quote_id"), kind = o.str("kind"),
            cost = o.optDouble("cost_usd", 0.0), costRub = o.optDouble("cost_rub", 0.0),
            currency = o.str("currency", "USD"), expiresAt = o.optLong("expires_at"),
            description = o.str("description"), hasEnoughBalance = o.optBoolean("has_enough_balance"),
        )
    }

    suspend fun submitOperation(
        quoteId: String,
        clientOpId: String,
        input: JSONObject? = null,
    ): Operation {
        // A null input is sent as an empty object.
        val body = obj(
            "quote_id" to quoteId,
            "client_operation_id" to clientOpId,
            "input" to (input ?: JSONObject()),
        )
        // The client operation id is also the request key, so resubmitting with the same id
        // repeats the same operation; `pollOperationByClientId` can find it by that id.
        val raw = api.call("POST", "operations", body, key = clientOpId)
        return operation(raw.optJSONObject("data") ?: raw, "operation")
    }

    suspend fun pollOperationByClientId(clientOpId: String): Operation =
        operation(api.call("GET", "operations/by-client-id/$clientOpId"), "operation")

    private fun operation(j: JSONObject, kind: String): Operation = parseOperationResponse(j, kind)

    // ---- Tickets & favorites ----

    suspend fun createTopup(amount: Double, comment: String): TopupTicket {
        val body = obj("amount" to amount, "comment" to comment)
        // A new key per call, so every call creates a new ticket.
        val j = api.call("POST", "topup-tickets", body, key = UUID.randomUUID().toString())
        // If the reply has no amount_rub, the requested amount stands in.
        return TopupTicket(j.str("id"), j.optDouble("amount_rub", amount),
            j.str("status"), j.str("created_at"), j.str("comment"))
    }

    suspend fun openSupportTicket(subject: String, text: String): SupportTicket {
        val body = obj("subject" to subject, "text" to text)
        // A new key per call, so every call opens a new ticket.
        val j = api.call("POST", "support/tickets", body, key = UUID.randomUUID().toString())
        // The first message text goes in the creation payload.
        return SupportTicket(j.str("id"), j.str("subject"), j.str("status"),
            j.str("created_at"), j.str("last_message"))
    }

    suspend fun sendSupportMessage(id: String, text: String) {
        // Sends the same request as `postSupportMessage`.
        api.call("POST", "support/tickets/$id/messages", obj("text" to text),
            key = UUID.randomUUID().toString())
    }

    suspend fun supportMessages(ticketId: String): List<SupportMessage> {
        return api.call("GET", "support/tickets/$ticketId/messages").itemObjects().map { m ->
            SupportMessage(m.opt("id")?.toString().orEmpty(), m.str("content", m.str("text", "")),
                m.str("sender", "user") == "user", m.str("created_at"))
        }
    }

    /** Posts a user message into an existing ticket. */
    suspend fun postSupportMessage(ticketId: String, text: String) {
        // Sends the same request as `sendSupportMessage`.
        api.call("POST", "support/tickets/$ticketId/messages", obj("text" to text),
            key = UUID.randomUUID().toString())
    }

    suspend fun toggleFavorite(id: String): Boolean {
        // Work ids are numeric; the new state is taken only from the server's `favorite`.
        val workId = id.toLongOrNull()
            ?: throw IllegalArgumentException("Некорректный идентификатор работы.")
        // Every call toggles the favorite; the body is empty and the key is new each time.
        val j = api.call(
            "POST", "works/$workId/favorite", JSONObject(),
            key = UUID.randomUUID().toString(),
        )
        if (!j.has("favorite")) {
            throw IllegalStateException("Сервер не подтвердил изменение избранного.")
        }
        // Returns the state the server reports, not a locally flipped value.
        return j.getBoolean("favorite")
    }
}
