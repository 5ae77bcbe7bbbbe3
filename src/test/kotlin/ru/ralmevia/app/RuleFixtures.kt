package ru.ralmevia.app

import android.content.Context
import android.net.Uri
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import java.awt.image.BufferedImage
import java.io.File
import java.time.Duration
import java.util.UUID
import javax.imageio.ImageIO
import kotlinx.coroutines.runBlocking
import org.robolectric.Shadows.shadowOf
import ru.ralmevia.app.data.ApiClient
import ru.ralmevia.app.data.BackendRepository
import ru.ralmevia.app.data.Vault
import ru.ralmevia.stub.BackendStub

/** Telegram init data the stand-in accepts (see README). */
const val INIT_DATA = """user={"id":42,"first_name":"Anna"}&hash=abc"""

/** The app's own client objects, joined as the program joins them, pointed at [stub]. */
class StandInClient(stub: BackendStub) {
    val context: Context = ApplicationProvider.getApplicationContext()
    val vault = Vault(context)
    val api = ApiClient(stub.url, vault)
    val repo = BackendRepository(api, vault, context)

    fun signIn() = runBlocking { repo.signInWithTelegram(INIT_DATA) }

    /** A small PNG made in the cache dir, as the file Uri a photo picker answers. */
    fun photo(): Uri = File(context.cacheDir, "${UUID.randomUUID()}.png").also { file ->
        val image = BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB)
        for (x in 0 until 64) for (y in 0 until 48) image.setRGB(x, y, x * 4 shl 16 or (y * 5 shl 8) or (x * y % 256))
        ImageIO.write(image, "png", file)
    }.let(Uri::fromFile)
}

/**
 * Runs the main looper (viewModelScope), letting its clock run on (operation polling), until [condition] holds;
 * fails after 15 s, telling [failure].
 */
fun waitOnMain(failure: () -> String = { "Condition not met" }, condition: () -> Boolean) {
    val deadline = System.currentTimeMillis() + 15_000
    while (!condition()) {
        check(System.currentTimeMillis() < deadline) { failure() + " within 15 s" }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        Thread.sleep(5)
    }
}
