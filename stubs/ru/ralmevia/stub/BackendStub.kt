/*
 * Backend stand-in: NOT the real backend. A small HTTPS server on 127.0.0.1 (self-signed certificate)
 * for local runs (tools/run-app.sh) and the tests. It serves the endpoints the app's jobs call, keeps
 * its state in memory while it runs and works out every answer from the request: sessions only for
 * valid Telegram init data (see README), chat replies that quote and measure the message, prices from
 * the input, operations that debit the balance and advance queued -> running -> completed as they are
 * polled, results (PNG / WAV) made from the prompt or the uploaded picture. Errors: {error:{code,message}}.
 */
package ru.ralmevia.stub

import java.io.ByteArrayOutputStream
import java.io.Closeable
import java.io.File
import java.net.InetAddress
import java.net.URLDecoder
import java.security.KeyStore
import java.security.MessageDigest
import java.time.OffsetDateTime
import java.time.ZoneOffset
import java.util.UUID
import java.util.logging.Level
import java.util.logging.Logger
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlin.math.ceil
import kotlin.math.roundToLong
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartReader
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate
import okio.Buffer
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.awt.image.BufferedImage

class BackendStub private constructor(private val server: MockWebServer) : Closeable {
    /** Base URL of the stand-in, e.g. `https://127.0.0.1:40123/`. */
    val url = "https://127.0.0.1:${server.port}/"

    private val log = mutableListOf<String>()

    /** Every request received so far, in order, as "METHOD /path?query", e.g. "POST /auth/telegram". */
    val received: List<String> get() = synchronized(log) { log.toList() }

    override fun close() = server.shutdown()

    companion object {
        private const val WELCOME_BONUS_USD = 0.5
        private const val ACCESS_TOKEN_MILLIS = 15 * 60_000L
        private const val QUOTE_MILLIS = 10 * 60_000L
        private const val UPDATE_CODE = 88 // newer than the app's 87
        private val mockLogger: Logger = Logger.getLogger(MockWebServer::class.java.name).apply { level = Level.WARNING }

        private val certificate by lazy {
            HeldCertificate.Builder().addSubjectAlternativeName("127.0.0.1").addSubjectAlternativeName("localhost").build()
        }

        /** The certificate as a PKCS12 trust store; one per JVM, so clients built earlier keep trusting it. */
        private val trustStore by lazy {
            val store = KeyStore.getInstance("PKCS12").apply { load(null, null) }
            store.setCertificateEntry("ralmevia-backend-stub", certificate.certificate)
            File.createTempFile("ralmevia-stub-trust", ".p12").apply {
                deleteOnExit()
                outputStream().use { store.store(it, "changeit".toCharArray()) }
            }
        }

        /** The update package named by apks/version.json (a plain zip that says what it is). */
        private val apk by lazy {
            ByteArrayOutputStream().also { out ->
                ZipOutputStream(out).use {
                    it.putNextEntry(ZipEntry("README.txt"))
                    it.write("Update package of the backend stand-in, version code $UPDATE_CODE.\n".toByteArray())
                }
            }.toByteArray()
        }

        /**
         * Starts the stand-in on 127.0.0.1 and points this JVM at it (before the app builds its client):
         * javax.net.ssl.trustStore* (its certificate), ralmevia.backend.url and ralmevia.updates.url.
         */
        fun start(): BackendStub {
            System.setProperty("java.awt.headless", "true")
            val server = MockWebServer()
            server.useHttps(HandshakeCertificates.Builder().heldCertificate(certificate).build().sslSocketFactory(), false)
            server.start(InetAddress.getByName("127.0.0.1"), 0)
            val stub = BackendStub(server)
            server.dispatcher = stub.Router()
            System.setProperty("javax.net.ssl.trustStore", trustStore.absolutePath)
            System.setProperty("javax.net.ssl.trustStorePassword", "changeit")
            System.setProperty("javax.net.ssl.trustStoreType", "PKCS12")
            System.setProperty("ralmevia.backend.url", stub.url)
            System.setProperty("ralmevia.updates.url", stub.url)
            return stub
        }
    }

    // ---- catalogues ----

    private class ChatModel(val id: String, val name: String, val description: String, val inUsd: Double, val outUsd: Double, val web: Boolean, val vision: Boolean)
    private class ImageModel(val id: String, val label: String, val emoji: String, val description: String, val usd: Double, val sizes: List<String>)

    private val chatModels = listOf(
        ChatModel("deepseek/deepseek-chat-v3:free", "DeepSeek V3", "Быстрые ответы на каждый день", 0.0, 0.0, false, false),
        ChatModel("google/gemma-3-27b-it:free", "Gemma 3 27B", "Понимает фото", 0.0, 0.0, false, true),
        ChatModel("gpt-5-mini", "GPT-5 mini", "Недорогая модель с веб-поиском и фото", 0.02, 0.1, true, true),
        ChatModel("openai/gpt-6-luna", "GPT-6 Luna", "Сбалансированная модель", 0.05, 0.4, true, false),
        ChatModel("openai/gpt-6-sol", "GPT-6 Sol", "Самая сильная модель", 1.25, 10.0, true, true),
        ChatModel("openai/gpt-6-astra", "GPT-6 Astra", "Рассуждения и код", 0.2, 0.8, false, false),
    )
    private val imageModels = listOf(
        ImageModel("google/gemini-2.5-flash-image", "Gemini 2.5 Flash Image", "🍌", "Быстрая генерация и правки", 0.039, listOf("1K")),
        ImageModel("openai/gpt-image-1", "GPT Image 1", "🎨", "Точное следование описанию", 0.08, listOf("1K", "2K")),
        ImageModel("black-forest-labs/flux-1.1-pro", "FLUX 1.1 Pro", "⚡", "Фотореализм, большие размеры", 0.04, listOf("1K", "2K", "4K")),
    )
    private val voices = listOf(
        listOf("Kore", "👩", "female", "Ровный спокойный голос"),
        listOf("Puck", "👨", "male", "Бодрый живой голос"),
        listOf("Charon", "👨", "male", "Низкий информационный голос"),
        listOf("Aoede", "👩", "female", "Лёгкий звонкий голос"),
    )

    // ---- state (guarded by this) ----

    private class Conv(val id: String, var title: String, var updatedAt: String) { val messages = mutableListOf<JSONObject>() }
    private class Ticket(val id: String, val subject: String, val createdAt: String) { val messages = mutableListOf<JSONObject>() }
    private class Asset(val role: String, val image: BufferedImage)
    private class Draft(val json: JSONObject, val approved: Boolean)
    private class Quote(val id: String, val kind: String, val input: JSONObject, val cost: Double, val expiresAt: Long, val sources: List<Pair<String, BufferedImage>>) { var used = false }
    private class Op(val id: String, val userId: Long, val kind: String, val title: String, val text: String, val input: JSONObject, val cost: Double, val clientId: String?, val sources: List<Pair<String, BufferedImage>>) {
        val createdAt = now()
        var status = "queued"; var progress = 0; var favorite = false; var resultUrl: String? = null
        fun json() = o("id" to id, "kind" to kind, "title" to title, "status" to status, "progress" to progress, "cost_usd" to cost,
            "created_at" to createdAt, "result_url" to resultUrl, "favorite" to favorite, "client_operation_id" to clientId,
            "meta" to o("is_dialog" to (kind == "tts_dialog")))
    }
    private class User(val id: Long, val name: String, val username: String) {
        var balance = 0.0
        val ledger = mutableListOf<JSONObject>()
        val convs = linkedMapOf<String, Conv>()
        val tickets = linkedMapOf<String, Ticket>()
        val topups = mutableListOf<JSONObject>()
        val assets = mutableMapOf<String, Asset>()
        val drafts = mutableMapOf<String, Draft>()
        val quotes = mutableMapOf<String, Quote>()
        val byClientId = mutableMapOf<String, String>()
    }

    private val users = mutableMapOf<Long, User>()
    private val accessTokens = mutableMapOf<String, Pair<Long, Long>>() // token -> (user id, expires at)
    private val refreshTokens = mutableMapOf<String, Long>()
    private val ops = linkedMapOf<String, Op>()
    private val outputs = mutableMapOf<String, Pair<String, ByteArray>>() // id -> (mime, bytes)
    private var lastId = 1000L

    private fun nextId() = (++lastId).toString()

    private class Failure(val status: Int, val code: String, message: String) : Exception(message)

    private fun fail(status: Int, code: String, message: String): Nothing = throw Failure(status, code, message)

    private inner class Router : Dispatcher() {
        override fun dispatch(request: RecordedRequest): MockResponse {
            synchronized(log) { log += "${request.method} ${request.path}" }
            return try {
                synchronized(this@BackendStub) { handle(request) }
            } catch (e: Failure) {
                error(e.status, e.code, e.message.orEmpty())
            } catch (e: JSONException) {
                error(400, "BAD_REQUEST", "Некорректный JSON: ${e.message}")
            } catch (e: IllegalArgumentException) {
                error(400, "BAD_REQUEST", e.message ?: "Некорректный запрос.")
            } catch (e: Exception) {
                error(500, "INTERNAL", "${e.javaClass.simpleName}: ${e.message}")
            }
        }

        private fun error(status: Int, code: String, message: String) = json(o("error" to o("code" to code, "message" to message)), status)
    }

    private fun json(body: JSONObject, status: Int = 200) = MockResponse().setResponseCode(status)
        .setHeader("Content-Type", "application/json; charset=utf-8").setBody(body.toString())

    private fun handle(r: RecordedRequest): MockResponse {
        val url = r.requestUrl ?: fail(400, "BAD_REQUEST", "Нет адреса.")
        val seg = url.pathSegments.filter { it.isNotEmpty() }
        val key = listOf(r.method.orEmpty()) + seg
        fun on(vararg p: String) = p.size == key.size && p.indices.all { p[it] == "*" || p[it] == key[it] }
        fun q(name: String) = url.queryParameter(name)
        when {
            on("GET", "health") -> return json(o("status" to "ok", "accounts" to users.size, "operations" to ops.size))
            on("POST", "auth", "telegram") -> return json(signIn(body(r).optString("init_data")))
            on("POST", "auth", "refresh") -> {
                val id = refreshTokens.remove(body(r).optString("refresh_token")) ?: fail(401, "INVALID_REFRESH_TOKEN", "Сессия завершена. Войдите снова.")
                return json(tokens(id))
            }
            on("GET", "apks", "version.json") -> return json(o("version_name" to "1.1", "version_code" to UPDATE_CODE,
                "size_bytes" to apk.size, "sha256" to sha256(apk), "changelog" to "Версия $UPDATE_CODE стенда: пакет ${apk.size} байт.",
                "min_supported_code" to 0))
            on("GET", "apks", "app-debug.apk") -> return MockResponse().setHeader("Content-Type", "application/vnd.android.package-archive").setBody(Buffer().write(apk))
            on("GET", "api", "v1", "outputs", "*") -> {
                val (mime, bytes) = outputs[seg[3]] ?: fail(404, "NOT_FOUND", "Результат не найден.")
                return MockResponse().setHeader("Content-Type", mime).setBody(Buffer().write(bytes))
            }
        }
        val u = user(r)
        val result: JSONObject = when {
            on("GET", "me") -> o("id" to u.id, "full_name" to u.name, "username" to u.username)
            on("GET", "me", "balance") -> o("balance_usd" to u.balance)
            on("GET", "ledger") -> o("items" to JSONArray(u.ledger))
            on("GET", "chat", "models") -> o("free" to JSONArray(chatModels.filter { it.inUsd + it.outUsd == 0.0 }.map(::modelJson)),
                "pro" to JSONArray(chatModels.filter { it.inUsd + it.outUsd > 0.0 }.map(::modelJson)))
            on("GET", "chat", "conversations") -> o("items" to JSONArray(u.convs.values.sortedByDescending { it.updatedAt }.map(::convJson)))
            on("POST", "chat", "conversations") -> {
                val b = body(r)
                val id = b.optString("id").trim().ifEmpty { fail(400, "BAD_REQUEST", "Нужен id диалога.") }
                convJson(u.convs.getOrPut(id) { Conv(id, b.optString("title").ifBlank { "Новый диалог" }, now()) })
            }
            on("DELETE", "chat", "conversations", "*") -> { u.convs.remove(seg[2]) ?: fail(404, "NOT_FOUND", "Диалог не найден."); o("deleted" to true) }
            on("GET", "chat", "conversations", "*", "messages") ->
                o("messages" to JSONArray((u.convs[seg[2]] ?: fail(404, "NOT_FOUND", "Диалог не найден.")).messages))
            on("POST", "chat", "send") -> chat(u, body(r))
            on("DELETE", "chat", "history") -> o("cleared" to u.convs.values.sumOf { c -> c.messages.size.also { c.messages.clear() } })
            on("GET", "voice", "myvoices") -> o("voices" to JSONArray())
            on("GET", "tts", "voices") -> o("voices" to JSONArray(voices.map { (id, emoji, gender, d) -> o("id" to id, "emoji" to emoji, "gender" to gender, "description" to d) }))
            on("GET", "image", "models") -> o("models" to JSONArray(imageModels.map(::imageModelJson)))
            on("POST", "quotes") -> quote(u, body(r))
            on("POST", "operations") -> submit(u, body(r))
            on("GET", "operations", "by-client-id", "*") -> advance(op(u, u.byClientId[seg[2]].orEmpty()))
            on("GET", "operations", "*") || on("GET", "image", "job", "*") || on("GET", "tts", "job", "*") -> advance(op(u, seg.last()))
            on("DELETE", "image", "job", "*") -> cancel(u, op(u, seg[2]))
            on("POST", "image", "edit") -> edit(u, form(r), r.getHeader("Idempotency-Key"))
            on("POST", "tts", "synthesize") -> synthesize(u, body(r))
            on("POST", "image", "advertising", "references") -> {
                val (fields, files) = form(r)
                val role = fields["role"].orEmpty()
                if (role !in setOf("product", "style", "logo")) fail(400, "BAD_ROLE", "Неизвестный тип референса: $role.")
                val image = picture(files["image"])
                val id = nextId()
                u.assets[id] = Asset(role, image)
                o("asset_id" to id, "role" to role, "mime_type" to "image/jpeg", "width" to image.width, "height" to image.height)
            }
            on("DELETE", "image", "advertising", "references", "*") -> { u.assets.remove(seg[3]) ?: fail(404, "NOT_FOUND", "Референс не найден."); o("deleted" to true) }
            on("POST", "image", "advertising", "prompt") -> advertisingPrompt(u, body(r))
            on("POST", "image", "advertising", "approve") -> {
                val b = body(r)
                val draft = u.drafts[b.optString("prompt_receipt")] ?: fail(404, "RECEIPT_NOT_FOUND", "Задание не найдено. Подготовьте его заново.")
                val prompt = b.optString("image_prompt").trim().ifEmpty { fail(400, "EMPTY_PROMPT", "Задание для картинки пустое.") }
                val receipt = "pr" + nextId()
                val approved = JSONObject(draft.json.toString()).put("image_prompt", prompt).put("prompt_receipt", receipt).put("assistant_cost_usd", 0.0)
                u.drafts[receipt] = Draft(approved, approved = true)
                approved
            }
            on("GET", "history") -> {
                val kind = q("kind").orEmpty()
                val search = q("search")?.trim()?.lowercase().orEmpty()
                val items = ops.values.filter { it.userId == u.id }
                    .filter { kind.isEmpty() || it.kind == kind || kindGroup(it.kind) == kind }
                    .filter { search.isEmpty() || search in it.title.lowercase() || search in it.text.lowercase() }
                    .filter { q("favorites_only") != "true" || it.favorite }
                    .reversed()
                val offset = q("offset")?.toIntOrNull()?.coerceAtLeast(0) ?: 0
                val limit = q("limit")?.toIntOrNull()?.coerceIn(1, 100) ?: 40
                o("items" to JSONArray(items.drop(offset).take(limit).map { it.json() }), "total" to items.size)
            }
            on("POST", "works", "*", "favorite") -> op(u, seg[1]).let { it.favorite = !it.favorite; o("id" to it.id, "favorite" to it.favorite) }
            on("GET", "topup-tickets") -> o("items" to JSONArray(u.topups))
            on("POST", "topup-tickets") -> {
                val b = body(r)
                val amount = b.optDouble("amount", 0.0)
                if (!(amount > 0)) fail(400, "BAD_AMOUNT", "Укажите сумму больше нуля.")
                o("id" to nextId(), "amount_rub" to amount, "status" to "pending", "created_at" to now(), "comment" to b.optString("comment").trim())
                    .also { u.topups.add(0, it) }
            }
            on("GET", "support", "tickets") -> o("items" to JSONArray(u.tickets.values.reversed().map(::ticketJson)))
            on("POST", "support", "tickets") -> {
                val b = body(r)
                val subject = b.optString("subject").trim().ifEmpty { fail(400, "EMPTY_SUBJECT", "Укажите тему обращения.") }
                val text = b.optString("text").trim().ifEmpty { fail(400, "EMPTY_TEXT", "Опишите вопрос.") }
                val ticket = Ticket(nextId(), subject, now())
                ticket.messages += message(text)
                u.tickets[ticket.id] = ticket
                ticketJson(ticket)
            }
            on("GET", "support", "tickets", "*", "messages") -> o("items" to JSONArray(ticket(u, seg[2]).messages))
            on("POST", "support", "tickets", "*", "messages") -> {
                val ticket = ticket(u, seg[2])
                message(body(r).optString("text").trim().ifEmpty { fail(400, "EMPTY_TEXT", "Пустое сообщение.") }).also { ticket.messages += it }
            }
            else -> fail(404, "NOT_FOUND", "Нет такого адреса: ${r.method} /${seg.joinToString("/")}")
        }
        return json(result)
    }

    // ---- auth ----

    /** Valid init data: a query string with a non-blank `hash` and a `user` JSON object with a numeric `id` > 0. */
    private fun signIn(initData: String): JSONObject {
        val fields = initData.split('&').associate { it.substringBefore('=') to URLDecoder.decode(it.substringAfter('=', ""), "UTF-8") }
        val tg = fields["user"]?.let { runCatching { JSONObject(it) }.getOrNull() }
        val id = tg?.optLong("id", 0L) ?: 0L
        if (fields["hash"].isNullOrBlank() || id <= 0) fail(401, "INVALID_INIT_DATA", "Данные входа Telegram не прошли проверку.")
        val isNew = id !in users
        val user = users.getOrPut(id) {
            User(id, listOf(tg!!.optString("first_name"), tg.optString("last_name")).filter { it.isNotBlank() }.joinToString(" "), tg.optString("username"))
        }
        if (isNew) book(user, WELCOME_BONUS_USD, "welcome_bonus", "Приветственный бонус")
        return tokens(id).put("welcome_bonus_granted", isNew)
    }

    private fun tokens(userId: Long): JSONObject {
        val access = "at-" + UUID.randomUUID()
        val refresh = "rt-" + UUID.randomUUID()
        accessTokens[access] = userId to System.currentTimeMillis() + ACCESS_TOKEN_MILLIS
        refreshTokens[refresh] = userId
        return o("access_token" to access, "refresh_token" to refresh, "token_type" to "bearer", "expires_in" to ACCESS_TOKEN_MILLIS / 1000)
    }

    private fun user(r: RecordedRequest): User {
        val (id, expires) = accessTokens[r.getHeader("Authorization").orEmpty().removePrefix("Bearer ")]
            ?: fail(401, "UNAUTHENTICATED", "Войдите в аккаунт.")
        if (System.currentTimeMillis() > expires) fail(401, "TOKEN_EXPIRED", "Срок сессии истёк.")
        return users.getValue(id)
    }

    // ---- money ----

    /** Books [usd] (negative: a charge) on the balance and the ledger; a charge beyond the balance is refused. */
    private fun book(u: User, usd: Double, type: String, description: String) {
        if (usd < 0 && -usd > u.balance + 1e-9) {
            fail(402, "INSUFFICIENT_BALANCE", "Недостаточно средств: нужно ${rub(-usd)}, на балансе ${rub(u.balance)}.")
        }
        u.balance = round6(u.balance + usd)
        u.ledger.add(0, o("id" to nextId(), "amount_usd" to usd, "type" to type, "description" to description, "created_at" to now()))
    }

    private fun sizeFactor(size: String) = when (size) { "2K" -> 1.5; "4K" -> 2.0; else -> 1.0 }

    private fun imageModel(id: String?) = imageModels.find { it.id == id } ?: fail(400, "UNKNOWN_MODEL", "Неизвестная модель картинок: $id.")

    private fun checkSize(m: ImageModel, size: String) { if (size !in m.sizes) fail(400, "UNSUPPORTED_SIZE", "${m.label} не умеет размер $size.") }

    // ---- chat ----

    private fun chat(u: User, b: JSONObject): JSONObject {
        val conv = u.convs[b.optString("conversation_id")] ?: fail(404, "CONVERSATION_NOT_FOUND", "Диалог не найден.")
        val model = chatModels.find { it.id == b.optString("model_id") } ?: fail(400, "UNKNOWN_MODEL", "Неизвестная модель: ${b.optString("model_id")}.")
        val text = b.optString("message").trim()
        val images = b.optJSONArray("images")?.let { a -> (0 until a.length()).map { a.getString(it) } }.orEmpty()
        if (text.isEmpty() && images.isEmpty()) fail(400, "EMPTY_MESSAGE", "Пустое сообщение.")
        if (images.isNotEmpty() && !model.vision) fail(400, "MODEL_WITHOUT_VISION", "${model.name} не принимает фото.")
        val photos = images.map { picture(runCatching { java.util.Base64.getDecoder().decode(it.substringAfter("base64,")) }.getOrNull()) }
        val web = b.optBoolean("web_search")
        val words = text.split(Regex("\\s+")).count { it.isNotEmpty() }
        val reply = buildString {
            append("Вы написали: «${text.take(300)}${if (text.length > 300) "…" else ""}». Символов: ${text.length}, слов: $words.")
            photos.forEach { append("\nФото: ${it.width}×${it.height} пикселей.") }
            if (web) append(if (model.web) "\nВеб-поиск: включён." else "\nВеб-поиск: недоступен для этой модели.")
            append("\nСообщение №${conv.messages.count { it.optString("role") == "user" } + 1} в этом контексте; модель ${model.name}.")
        }
        val tokensIn = ceil((conv.messages.sumOf { it.optString("content").length } + text.length) / 4.0) + 258 * photos.size
        val tokensOut = ceil(reply.length / 4.0)
        val cost = round6((tokensIn * model.inUsd + tokensOut * model.outUsd) / 1e6 * 1.8)
        if (cost > 0) book(u, -cost, "chat", "Чат: ${model.name}")
        val at = System.currentTimeMillis()
        conv.messages += o("role" to "user", "content" to text, "created_at" to at)
        conv.messages += o("role" to "assistant", "content" to reply, "created_at" to at, "model" to model.id, "cost_usd" to cost, "balance" to u.balance)
        conv.updatedAt = now()
        if (conv.title == "Новый диалог" && text.isNotEmpty()) conv.title = text.take(40)
        return o("reply" to reply, "model" to model.id, "cost_usd" to cost, "balance" to u.balance,
            "tokens_in" to tokensIn.toLong(), "tokens_out" to tokensOut.toLong())
    }

    // ---- quotes and operations ----

    private fun quote(u: User, b: JSONObject): JSONObject {
        val kind = b.optString("kind")
        if (kind != "image_generate" && kind != "advertising_image") fail(400, "UNSUPPORTED_KIND", "Для «$kind» цена не рассчитывается.")
        val input = b.optJSONObject("input") ?: JSONObject()
        val model = imageModel(input.optString("model_id"))
        val size = input.optString("size").ifBlank { "1K" }
        val aspect = input.optString("aspect_ratio").ifBlank { "1:1" }
        checkSize(model, size)
        val sources = mutableListOf<Pair<String, BufferedImage>>()
        val (cost, description) = when (kind) {
            "advertising_image" -> {
                val draft = u.drafts[input.optString("prompt_receipt")]
                if (draft == null || !draft.approved || draft.json.optString("image_prompt") != input.optString("prompt")) {
                    fail(409, "PROMPT_NOT_APPROVED", "Задание для картинки не подтверждено.")
                }
                val refs = input.optJSONArray("references") ?: JSONArray()
                for (i in 0 until refs.length()) {
                    val a = u.assets[refs.getString(i)] ?: fail(404, "REFERENCE_NOT_FOUND", "Референс ${refs.getString(i)} не найден.")
                    sources += a.role to a.image
                }
                round6(model.usd * sizeFactor(size) + 0.01 * sources.size) to "Рекламная картинка: ${model.label}, $aspect, $size, референсов: ${sources.size}"
            }
            else -> {
                if (input.optString("prompt").isBlank()) fail(400, "EMPTY_PROMPT", "Опишите картинку.")
                round6(model.usd * sizeFactor(size)) to "Картинка: ${model.label}, $aspect, $size"
            }
        }
        val q = Quote("q" + nextId(), kind, input, cost, System.currentTimeMillis() + QUOTE_MILLIS, sources)
        u.quotes[q.id] = q
        return o("quote_id" to q.id, "kind" to kind, "cost_usd" to cost, "cost_rub" to round6(cost * 100), "currency" to "USD",
            "expires_at" to q.expiresAt, "description" to description, "has_enough_balance" to (u.balance + 1e-9 >= cost))
    }

    private fun submit(u: User, b: JSONObject): JSONObject {
        val clientId = b.optString("client_operation_id").trim().ifEmpty { fail(400, "BAD_REQUEST", "Нужен client_operation_id.") }
        u.byClientId[clientId]?.let { return ops.getValue(it).json() }
        val q = u.quotes[b.optString("quote_id")] ?: fail(404, "QUOTE_NOT_FOUND", "Цена не найдена. Запросите её заново.")
        if (q.used) fail(409, "QUOTE_USED", "Эта цена уже использована.")
        if (System.currentTimeMillis() > q.expiresAt) fail(410, "QUOTE_EXPIRED", "Срок цены истёк. Запросите её заново.")
        val prompt = q.input.optString("prompt")
        book(u, -q.cost, q.kind, "Операция: ${prompt.take(40)}")
        q.used = true
        return newOp(u, q.kind, prompt, q.input, q.cost, clientId, q.sources).json()
    }

    private fun newOp(u: User, kind: String, text: String, input: JSONObject, cost: Double, clientId: String?, sources: List<Pair<String, BufferedImage>>): Op {
        val op = Op(nextId(), u.id, kind, text.lineSequence().first().take(60), text, input, cost, clientId, sources)
        ops[op.id] = op
        clientId?.let { u.byClientId[it] = op.id }
        return op
    }

    private fun op(u: User, id: String) = ops[id]?.takeIf { it.userId == u.id } ?: fail(404, "NOT_FOUND", "Операция не найдена.")

    /** Each status request moves an unfinished operation one step: queued -> running -> completed. */
    private fun advance(op: Op): JSONObject {
        when (op.status) {
            "queued" -> { op.status = "running"; op.progress = 50 }
            "running" -> {
                val i = op.input
                val (w, h) = StubMedia.dimensions(i.optString("aspect_ratio"), i.optString("size"))
                outputs[op.id] = when (op.kind) {
                    "tts_single", "tts_dialog" -> "audio/wav" to StubMedia.speech(op.text, i.optString("voice"), i.optString("voice2").takeIf { op.kind == "tts_dialog" })
                    "image_edit" -> "image/png" to StubMedia.png(StubMedia.edit(op.sources.first().second, op.text, i.optDouble("strength", 0.7)))
                    "advertising_image" -> "image/png" to StubMedia.png(StubMedia.advertising(op.text, w, h,
                        op.sources.firstOrNull { it.first == "product" }?.second, op.sources.firstOrNull { it.first == "logo" }?.second))
                    else -> "image/png" to StubMedia.png(StubMedia.fromPrompt(op.text, w, h))
                }
                op.resultUrl = url + "api/v1/outputs/" + op.id
                op.status = "completed"; op.progress = 100
            }
        }
        return op.json()
    }

    private fun cancel(u: User, op: Op): JSONObject {
        if (op.status != "queued" && op.status != "running") fail(409, "ALREADY_FINISHED", "Операция уже завершена.")
        op.status = "cancelled"
        book(u, op.cost, "refund", "Возврат за отменённую операцию №${op.id}")
        return op.json()
    }

    /** A repeated Idempotency-Key gets the operation it started, unchanged and not charged again. */
    private fun edit(u: User, form: Pair<Map<String, String>, Map<String, ByteArray>>, key: String?): JSONObject {
        key?.let { u.byClientId[it] }?.let { return ops.getValue(it).json() }
        val (fields, files) = form
        val source = picture(files["image"])
        val prompt = fields["prompt"].orEmpty().trim()
        if (prompt.length < 3) fail(400, "PROMPT_TOO_SHORT", "Опишите правку (не меньше 3 символов).")
        val model = imageModel(fields["model_id"])
        val size = fields["size"].orEmpty().ifBlank { "1K" }
        checkSize(model, size)
        (fields["source_work_id"] ?: fields["ugc_source_id"])?.let { op(u, it).takeIf { w -> w.status == "completed" } ?: fail(409, "WORK_NOT_READY", "Работа ещё не готова.") }
        val cost = round6(model.usd * sizeFactor(size))
        book(u, -cost, "image_edit", "Правка: ${prompt.take(40)}")
        val input = o("prompt" to prompt, "model_id" to model.id, "aspect_ratio" to fields["aspect_ratio"].orEmpty().ifBlank { "1:1" }, "size" to size,
            "strength" to (fields["strength"]?.toDoubleOrNull() ?: 0.7))
        return newOp(u, "image_edit", prompt, input, cost, key, listOf("source" to source)).json()
    }

    private fun synthesize(u: User, b: JSONObject): JSONObject {
        val text = b.optString("text").trim()
        if (text.isEmpty() || text.length > 2000) fail(400, "BAD_TEXT", "Нужен текст от 1 до 2000 символов.")
        val dialog = b.optBoolean("dialog")
        val known = voices.map { it[0] }
        val voice = b.optString("voice").takeIf { it in known } ?: fail(400, "UNKNOWN_VOICE", "Неизвестный голос: ${b.optString("voice")}.")
        val voice2 = if (!dialog) null else b.optString("voice2").takeIf { it in known } ?: fail(400, "UNKNOWN_VOICE", "Неизвестный второй голос.")
        if (dialog) {
            if (voice == voice2) fail(400, "SAME_VOICES", "Для диалога нужны два разных голоса.")
            val speakers = text.lines().map { it.trim().substringBefore(':') }.toSet()
            if (!speakers.containsAll(listOf("Speaker1", "Speaker2"))) fail(400, "NOT_A_DIALOG", "Нужны реплики Speaker1: и Speaker2:.")
        }
        val cost = round6(maxOf(0.001, 0.00003 * text.length))
        book(u, -cost, "tts", "Озвучка: ${text.take(40)}")
        return newOp(u, if (dialog) "tts_dialog" else "tts_single", text, o("text" to text, "voice" to voice, "voice2" to voice2), cost, null, emptyList()).json()
    }

    // ---- advertising ----

    private fun advertisingPrompt(u: User, b: JSONObject): JSONObject {
        fun f(k: String) = b.optString(k).trim()
        val name = f("product_name").ifEmpty { fail(400, "EMPTY_PRODUCT_NAME", "Укажите название товара.") }
        val refs = b.optJSONArray("references") ?: JSONArray()
        val roles = (0 until refs.length()).map { (u.assets[refs.getString(it)] ?: fail(404, "REFERENCE_NOT_FOUND", "Референс не найден.")).role }
        if ("product" !in roles) fail(400, "PRODUCT_PHOTO_REQUIRED", "Добавьте фотографию товара.")
        imageModel(f("model_id"))
        val colors = b.optJSONArray("brand_colors")?.let { a -> (0 until a.length()).map { a.getString(it).trim() } }.orEmpty().filter { it.isNotEmpty() }
        val exact = listOf(name, f("offer"), f("price")).filter { it.isNotEmpty() }
        val prompt = buildString {
            append("Рекламная картинка товара «$name»")
            if (f("article").isNotEmpty()) append(" (артикул ${f("article")})")
            append(".")
            if (f("description").isNotEmpty()) append(" Товар: ${f("description")}.")
            if (f("audience").isNotEmpty()) append(" Для кого: ${f("audience")}.")
            if (f("style").isNotEmpty()) append(" Стиль: ${f("style")}.")
            if (f("brand_name").isNotEmpty()) append(" Бренд: ${f("brand_name")}.")
            if (colors.isNotEmpty()) append(" Цвета бренда: ${colors.joinToString(", ")}.")
            append(" Надписи: ${exact.joinToString(" / ") { "«$it»" }}.")
            append(" Референсы: ${roles.joinToString(", ")}.")
        }
        val cost = round6(0.0005 + 0.000001 * prompt.length)
        book(u, -cost, "assistant", "Помощник рекламы: $name")
        val receipt = "pr" + nextId()
        val draft = o("headline" to listOf(name, f("offer")).filter { it.isNotEmpty() }.joinToString(" — "),
            "subheadline" to listOf(f("brand_name"), f("price")).filter { it.isNotEmpty() }.joinToString(" · "),
            "exact_text" to JSONArray(exact), "image_prompt" to prompt,
            "notes" to "Формат ${b.optString("aspect_ratio", "1:1")}, ${b.optString("size", "1K")}; референсов: ${roles.size}.",
            "prompt_receipt" to receipt, "assistant_cost_usd" to cost)
        u.drafts[receipt] = Draft(draft, approved = false)
        return draft
    }

    // ---- helpers ----

    private fun ticket(u: User, id: String) = u.tickets[id] ?: fail(404, "NOT_FOUND", "Обращение не найдено.")

    private fun ticketJson(t: Ticket) = o("id" to t.id, "subject" to t.subject, "status" to "open", "created_at" to t.createdAt,
        "last_message" to t.messages.last().optString("content"))

    private fun message(text: String) = o("id" to nextId(), "content" to text, "sender" to "user", "created_at" to now())

    private fun convJson(c: Conv) = o("id" to c.id, "title" to c.title, "updated_at" to c.updatedAt,
        "last_message" to c.messages.lastOrNull()?.optString("content").orEmpty())

    private fun modelJson(m: ChatModel) = o("id" to m.id, "name" to m.name, "description" to m.description,
        "price" to if (m.inUsd + m.outUsd == 0.0) "free" else "PRO", "supports_web" to m.web, "multimodal" to m.vision,
        "input_price_per_million_usd" to m.inUsd, "output_price_per_million_usd" to m.outUsd, "chat_markup" to 1.8, "rub_per_usd" to 100.0)

    /** Historical prices come from this stand-in's own completed operations, per "aspect|size". */
    private fun imageModelJson(m: ImageModel): JSONObject {
        val done = ops.values.filter { it.status == "completed" && it.input.optString("model_id") == m.id }
            .groupBy { "${it.input.optString("aspect_ratio").ifBlank { "1:1" }}|${it.input.optString("size").ifBlank { "1K" }}" }
        return o("id" to m.id, "label" to m.label, "emoji" to m.emoji, "description" to m.description, "est_cost_usd" to m.usd,
            "sizes" to JSONArray(m.sizes),
            "historical_estimates" to JSONObject(done.mapValues { (_, v) -> round6(v.sumOf { it.cost } / v.size) }),
            "historical_samples" to JSONObject(done.mapValues { it.value.size }),
            "historical_users" to JSONObject(done.mapValues { (_, v) -> v.map { it.userId }.distinct().size }))
    }

    private fun kindGroup(kind: String) = when {
        kind.startsWith("image_") || kind == "advertising_image" -> "image_gen"
        kind.startsWith("tts") -> "voice"
        kind.startsWith("music") -> "music"
        else -> kind
    }

    private fun body(r: RecordedRequest) = JSONObject(r.body.readUtf8().ifBlank { "{}" })

    /** Multipart form: text fields and file parts by name. */
    private fun form(r: RecordedRequest): Pair<Map<String, String>, Map<String, ByteArray>> {
        val boundary = r.getHeader("Content-Type")?.toMediaTypeOrNull()?.parameter("boundary")
            ?: fail(400, "BAD_REQUEST", "Ожидалась форма multipart.")
        val fields = mutableMapOf<String, String>()
        val files = mutableMapOf<String, ByteArray>()
        MultipartReader(r.body, boundary).use { reader ->
            while (true) {
                val part = reader.nextPart() ?: break
                val disposition = part.headers["Content-Disposition"].orEmpty()
                val name = Regex("""(?:^|;)\s*name="([^"]*)"""").find(disposition)?.groupValues?.get(1) ?: continue
                if ("filename=" in disposition) files[name] = part.body.readByteArray() else fields[name] = part.body.readUtf8()
            }
        }
        return fields to files
    }

    private fun picture(bytes: ByteArray?): BufferedImage =
        bytes?.let(StubMedia::decode) ?: fail(400, "BAD_IMAGE", "Не удалось прочитать изображение.")
}

private fun o(vararg pairs: Pair<String, Any?>) = JSONObject().apply { pairs.forEach { (k, v) -> put(k, v ?: JSONObject.NULL) } }

private fun now() = OffsetDateTime.now(ZoneOffset.UTC).withNano(0).toString()

private fun round6(v: Double) = (v * 1e6).roundToLong() / 1e6

private fun rub(usd: Double) = "%.2f ₽".format(usd * 100)

private fun sha256(bytes: ByteArray) = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
