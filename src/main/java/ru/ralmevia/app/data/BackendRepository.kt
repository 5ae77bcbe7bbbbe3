package ru.ralmevia.app.data

import android.net.Uri
import android.util.Base64
import java.io.ByteArrayOutputStream
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONArray
import ru.ralmevia.app.model.ChatMessage
import ru.ralmevia.app.model.Operation
import ru.ralmevia.app.model.isImageResultKind
import ru.ralmevia.app.model.obj
import ru.ralmevia.app.model.str

class BackendRepository {

    suspend fun editImageFromUri(
        uriString: String,
        prompt: String,
        modelId: String,
        aspectRatio: String?,
        size: String?,
    ): Operation = withContext(Dispatchers.IO) {
        val uri = Uri.parse(uriString)
        val resolver = appContext.contentResolver
        // A URI with no reported type is treated as JPEG, so it passes the image check below.
        val mime = resolver.getType(uri) ?: "image/jpeg"
        if (!mime.startsWith("image/")) {
            throw IllegalArgumentException("Выберите изображение.")
        }
        val rawBytes = resolver.openInputStream(uri)?.use { input ->
            val out = ByteArrayOutputStream()
            val buf = ByteArray(64 * 1024)
            var total = 0
            var n: Int
            while (input.read(buf).also { n = it } >= 0) {
                total += n
                // The limit is checked before each chunk is buffered, so reading stops once the
                // total passes 12 MiB (12,582,912 bytes) instead of loading the whole file first.
                if (total > 12 * 1024 * 1024) {
                    throw IllegalArgumentException("Изображение больше 12 МБ.")
                }
                out.write(buf, 0, n)
            }
            out.toByteArray()
        } ?: throw IllegalArgumentException("Не удалось открыть изображение.")
        // Anything of 100 bytes or fewer is rejected before normalization.
        if (rawBytes.size <= 100) {
            throw IllegalArgumentException("Файл повреждён или слишком маленький.")
        }
        val (editBytes, editMime) = normalizeEditReference(rawBytes)
        // The file name follows the normalized MIME type, and every non-PNG result is named .jpg.
        val sourceName = if (editMime == "image/png") "reference.png" else "reference.jpg"
        val data = api.callMultipart(
            "image/edit",
            files = listOf(
                ApiClient.FilePart("image", sourceName, editMime, editBytes),
            ),
            fields = listOf(
                "prompt" to prompt,
                "model_id" to modelId,
                "aspect_ratio" to aspectRatio,
                "size" to size,
            ),
        )
        operation(data, "image_edit")
    }

    /**
     * Скачивает исходную картинку работы по ссылке и отправляет её на редактирование.
     */
    suspend fun editWorkImageFromUrl(
        prompt: String,
        expectedKind: String,
        sourceUrl: String,
        modelId: String?,
    ): Operation = withContext(Dispatchers.IO) {
        if (prompt.trim().length < 3) {
            throw IllegalArgumentException("Опишите, что изменить (не меньше 3 символов).")
        }
        if (expectedKind != "advertising_image" && !isImageResultKind(expectedKind)) {
            throw IllegalArgumentException("Этот тип работы нельзя редактировать.")
        }
        val request = Request.Builder()
            .url(sourceUrl)
            .header("ngrok-skip-browser-warning", "true")
            .get().build()
        val (bytes, mime) = OkHttpClient().newCall(request).execute().use { response ->
            if (!response.isSuccessful) {
                throw IllegalStateException("Не удалось загрузить исходную картинку (HTTP ${response.code}). Обновите список работ и попробуйте снова.")
            }
            val body = response.body
                ?: throw IllegalStateException("Сервер не вернул исходную картинку.")
            // Parameters such as charset are dropped before the check, and a missing type is
            // treated as PNG.
            val type = body.contentType()?.toString()?.substringBefore(';') ?: "image/png"
            if (!type.startsWith("image/")) {
                throw IllegalArgumentException("Ссылка не вернула изображение.")
            }
            val buffer = ByteArrayOutputStream()
            body.byteStream().use { input ->
                val chunk = ByteArray(64 * 1024)
                var total = 0
                while (true) {
                    val read = input.read(chunk)
                    if (read < 0) break
                    total += read
                    if (total > 12 * 1024 * 1024) {
                        throw IllegalArgumentException("Исходная картинка больше 12 МБ.")
                    }
                    buffer.write(chunk, 0, read)
                }
            }
            buffer.toByteArray() to type
        }
        // Unknown types get a .png name, but the MIME type is sent unchanged.
        val extension = when (mime.lowercase()) {
            "image/png" -> "png"
            "image/webp" -> "webp"
            "image/jpeg", "image/jpg" -> "jpg"
            "image/gif" -> "gif"
            else -> "png"
        }
        editImage(
            bytes,
            "ralmevia-source.$extension",
            mime,
            prompt.trim(),
            modelId,
            clientOperationId = UUID.randomUUID().toString(),
        )
    }

    suspend fun sendMessageWithPhoto(
        imageUri: String,
        conversationId: String,
        model: String,
        text: String,
        web: Boolean,
    ): ChatMessage = withContext(Dispatchers.IO) {
        val input = appContext.contentResolver.openInputStream(Uri.parse(imageUri))
            ?: throw IllegalArgumentException("Не удалось открыть выбранное фото.")
        // The 8 MiB limit (8,388,608 bytes) is checked only after the whole stream has been read.
        val bytes = input.use { it.readBytes() }
        if (bytes.size > 8 * 1024 * 1024) {
            throw IllegalArgumentException("Фото слишком большое. Максимальный размер — 8 МБ.")
        }
        val advertisingReference = normalizeAdvertisingReference(bytes)
        // Фото уходит на сервер как data URL в поле images.
        val data = "data:image/jpeg;base64," +
            Base64.encodeToString(advertisingReference, Base64.NO_WRAP)
        // A new key is made on every call, so it only deduplicates retries made inside this call
        // to api.call.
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
            idempotencyKey = key,
        )
        // Replies with no "data" wrapper are read from the top-level object.
        val dataObj = response.optJSONObject("data") ?: response
        // optDouble gives NaN for a missing key, so costUsd can be NaN, while a missing balance
        // becomes null.
        ChatMessage(
            id = UUID.randomUUID().toString(),
            text = str(dataObj, "reply"),
            fromUser = false,
            usedModel = str(dataObj, "model", model),
            costUsd = dataObj.optDouble("cost_usd"),
            balance = dataObj.optDouble("balance").takeIf { dataObj.has("balance") },
        )
    }

}
