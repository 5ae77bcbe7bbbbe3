/*
 * Moves user files between content URIs, the server and a private cache folder. Upload copies the
 * source into a size-capped temporary file, hashes it with SHA-256, asks the API for an upload
 * slot, PUTs the bytes to the returned HTTPS URL and then confirms completion, deleting the
 * temporary file either way. Download asks the API for a link, streams the body into a uniquely
 * named cache file and returns a FileProvider URI for it. Both share the cache folder, which clear
 * empties, and the copyLimited helper.
 */
package ru.ralmevia.app.data

import android.content.Context
import android.net.Uri
import androidx.core.content.FileProvider
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.asRequestBody
import org.json.JSONObject
import ru.ralmevia.app.model.obj
import ru.ralmevia.app.model.str
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.security.MessageDigest
import java.util.Locale
import java.util.UUID
import java.util.concurrent.TimeUnit

class MediaFiles(private val context: Context, private val api: ApiClient) {
  /**
   * Redirects are disabled, so bytes only go to or come from the URL that passed the HTTPS check.
   */
  private val http = OkHttpClient.Builder().followRedirects(false).followSslRedirects(false).callTimeout(5, TimeUnit.MINUTES).build()
  /**
   * The getter creates the folder on each access, so callers never see it missing.
   */
  private val dir: File get() = File(context.cacheDir, "shared").also { it.mkdirs() }

  suspend fun upload(uri: Uri, purpose: String): JSONObject = withContext(Dispatchers.IO) {
    val mime = context.contentResolver.getType(uri) ?: "application/octet-stream"
    // Audio gets 52,428,800 bytes; anything else, including the octet-stream fallback, gets
    // 20,971,520.
    val max = if (mime.startsWith("audio/")) 50 * 1024 * 1024L else 20 * 1024 * 1024L
    val temp = File(dir, UUID.randomUUID().toString())
    try {
      context.contentResolver.openInputStream(uri)?.use { input -> temp.outputStream().use { output -> copyLimited(input, output, max) } } ?: throw IllegalArgumentException("Не удалось открыть файл.")
      val digest = MessageDigest.getInstance("SHA-256")
      temp.inputStream().use { val buffer = ByteArray(65536); while (true) { val r = it.read(buffer); if (r < 0) break; digest.update(buffer, 0, r) } }
      // Each byte becomes two lowercase hex digits, e.g. 0x0a gives "0a", so the hash is 64
      // characters.
      val hash = digest.digest().joinToString("") { "%02x".format(it) }
      val upload = api.call("POST", "assets/uploads", obj("filename" to "attachment", "mime_type" to mime, "size_bytes" to temp.length(), "purpose" to purpose, "sha256" to hash), key = UUID.randomUUID().toString())
      // A plain HTTP URL or one carrying credentials fails with IllegalArgumentException before
      // any bytes are sent.
      val url = upload.getString("upload_url").toHttpUrl(); require(url.isHttps && url.username.isEmpty() && url.password.isEmpty())
      val request = Request.Builder().url(url).put(temp.asRequestBody(mime.toMediaType()))
      // Server-supplied headers are copied except these names, checked case-insensitively, which
      // abort the upload.
      upload.optJSONObject("headers")?.let { for (key in it.keys()) { require(key.lowercase(Locale.ROOT) !in setOf("authorization", "cookie", "host", "connection")); request.header(key, it.getString(key)) } }
      http.newCall(request.build()).execute().use { if (!it.isSuccessful) throw IllegalStateException("Не удалось загрузить файл.") }
      // This call is the try's value, so its JSON is what upload returns.
      api.call("POST", "assets/uploads/${upload.getString("upload_id")}/complete", obj("sha256" to hash), key = upload.getString("upload_id"))
    } finally { temp.delete() }
  }

  suspend fun download(assetId: String): Uri = withContext(Dispatchers.IO) {
    val link = api.call("POST", "assets/$assetId/download-link", JSONObject())
    val url = link.getString("url").toHttpUrl(); require(url.isHttps && url.username.isEmpty() && url.password.isEmpty())
    // "../a b.pdf" becomes "a b.pdf" after the path cuts, then "a_b.pdf"; an empty result falls
    // back to "result.bin".
    val name = link.str("filename", "result.bin").substringAfterLast('/').substringAfterLast('\\').replace(Regex("[^A-Za-z0-9а-яА-Я._-]"), "_").take(100).ifBlank { "result.bin" }
    // The UUID prefix keeps identical filenames from overwriting each other.
    val output = File(dir, "${UUID.randomUUID()}_$name")
    try {
      http.newCall(Request.Builder().url(url).build()).execute().use { response ->
        if (!response.isSuccessful) throw IllegalStateException("Ссылка устарела. Повторите загрузку.")
        // Downloads are capped at 268,435,456 bytes.
        requireNotNull(response.body).byteStream().use { input -> output.outputStream().use { out -> copyLimited(input, out, 256 * 1024 * 1024L) } }
        return@withContext FileProvider.getUriForFile(context, "${context.packageName}.files", output)
      }
    } catch (error: Exception) { output.delete(); throw error }
  }

  /**
   * Returns the byte count from copyTo; a null stream throws IllegalArgumentException.
   */
  suspend fun saveTo(source: Uri, destination: Uri): Long = withContext(Dispatchers.IO) { context.contentResolver.openInputStream(source).use { input -> requireNotNull(input); context.contentResolver.openOutputStream(destination).use { output -> requireNotNull(output); input.copyTo(output) } } }
  fun clear() { if (dir.exists()) dir.listFiles()?.forEach { it.delete() } }

  companion object {
    @Throws(IOException::class)
    fun copyLimited(input: InputStream, output: OutputStream, limit: Long) {
      val buffer = ByteArray(65536)
      var total = 0L
      while (true) {
        // The total is checked before writing, so with a limit of 100 a 101st byte throws and that
        // chunk is never written.
        val read = input.read(buffer); if (read < 0) break; total += read; if (total > limit) throw IllegalArgumentException("Файл слишком большой."); output.write(buffer, 0, read)
      }
    }
  }
}
