package ru.ralmevia.stub

import java.awt.Color
import java.awt.image.BufferedImage
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import javax.imageio.ImageIO
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin

/** The finished results of the backend stand-in: pictures and speech worked out from the request. */
internal object StubMedia {
    fun decode(bytes: ByteArray): BufferedImage? = runCatching { ImageIO.read(ByteArrayInputStream(bytes)) }.getOrNull()

    fun png(image: BufferedImage): ByteArray = ByteArrayOutputStream().also { ImageIO.write(image, "png", it) }.toByteArray()

    /** Pixel size for an aspect ratio such as "16:9" and a size of "1K", "2K" or "4K" (long edge 1024, 1536, 2048). */
    fun dimensions(aspectRatio: String, size: String): Pair<Int, Int> {
        val edge = when (size) { "2K" -> 1536; "4K" -> 2048; else -> 1024 }
        val (w, h) = aspectRatio.split(':').mapNotNull { it.trim().toIntOrNull() }
            .takeIf { it.size == 2 && it.all { n -> n > 0 } } ?: listOf(1, 1)
        return if (w >= h) edge to max(1, edge * h / w) else max(1, edge * w / h) to edge
    }

    /** A 16×16 grid of cells, each coloured by one character of the prompt (cycling through it). */
    fun fromPrompt(prompt: String, width: Int, height: Int): BufferedImage {
        val text = prompt.ifBlank { " " }
        val image = BufferedImage(width, height, BufferedImage.TYPE_INT_RGB)
        val g = image.createGraphics()
        for (row in 0 until 16) for (col in 0 until 16) {
            val i = row * 16 + col
            val c = text[i % text.length].code
            g.color = Color(Color.HSBtoRGB((c * 37 % 360) / 360f, 0.35f + (c % 5) * 0.1f, 0.55f + (i % 4) * 0.1f))
            val x = col * width / 16
            val y = row * height / 16
            g.fillRect(x, y, (col + 1) * width / 16 - x, (row + 1) * height / 16 - y)
        }
        g.dispose()
        return image
    }

    /** The uploaded picture (long edge at most 2048) blended towards a colour taken from the instruction. */
    fun edit(source: BufferedImage, prompt: String, strength: Double): BufferedImage {
        val scale = min(1.0, 2048.0 / max(source.width, source.height))
        val w = max(1, (source.width * scale).toInt())
        val h = max(1, (source.height * scale).toInt())
        val tint = Color(Color.HSBtoRGB((abs(prompt.hashCode()) % 360) / 360f, 0.8f, 0.9f))
        val mix = strength.coerceIn(0.0, 1.0) * 0.5
        val out = BufferedImage(w, h, BufferedImage.TYPE_INT_RGB)
        for (y in 0 until h) for (x in 0 until w) {
            val p = Color(source.getRGB((x / scale).toInt().coerceAtMost(source.width - 1), (y / scale).toInt().coerceAtMost(source.height - 1)))
            fun ch(a: Int, b: Int) = (a * (1 - mix) + b * mix).toInt().coerceIn(0, 255)
            out.setRGB(x, y, Color(ch(p.red, tint.red), ch(p.green, tint.green), ch(p.blue, tint.blue)).rgb)
        }
        return out
    }

    /** The prompt's picture with the product photo in the middle and the logo, if any, in the top left corner. */
    fun advertising(prompt: String, width: Int, height: Int, product: BufferedImage?, logo: BufferedImage?): BufferedImage {
        val image = fromPrompt(prompt, width, height)
        val g = image.createGraphics()
        fun place(src: BufferedImage, box: Int, cx: Int, cy: Int) {
            val s = box.toDouble() / max(src.width, src.height)
            val w = max(1, (src.width * s).toInt())
            val h = max(1, (src.height * s).toInt())
            g.drawImage(src, cx - w / 2, cy - h / 2, w, h, null)
        }
        product?.let { place(it, min(width, height) * 3 / 5, width / 2, height / 2) }
        logo?.let { val box = min(width, height) / 6; place(it, box, box * 3 / 4, box * 3 / 4) }
        g.dispose()
        return image
    }

    /**
     * 16 kHz mono WAV: a tone per line of text, 60 ms per character (at least 0.3 s), with a short pause
     * between lines. The pitch follows the voice; a dialog's "Speaker2:" lines take the second voice.
     */
    fun speech(text: String, voice: String, voice2: String?): ByteArray {
        val rate = 16_000
        fun pitch(v: String) = 140.0 + abs(v.hashCode()) % 120
        val pcm = ByteArrayOutputStream()
        for (line in text.lines().filter { it.isNotBlank() }) {
            val hz = pitch(if (voice2 != null && line.trimStart().startsWith("Speaker2")) voice2 else voice)
            val n = (max(0.3, 0.06 * line.trim().length) * rate).toInt()
            for (i in 0 until n + rate * 15 / 100) {
                val v = if (i < n) (sin(2 * PI * hz * i / rate) * 8000 * min(1.0, min(i, n - i) / 400.0)).toInt() else 0
                pcm.write(v and 0xff); pcm.write((v shr 8) and 0xff)
            }
        }
        val data = pcm.toByteArray()
        val header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN)
            .put("RIFF".toByteArray()).putInt(36 + data.size).put("WAVE".toByteArray())
            .put("fmt ".toByteArray()).putInt(16).putShort(1).putShort(1).putInt(rate).putInt(rate * 2).putShort(2).putShort(16)
            .put("data".toByteArray()).putInt(data.size)
        return header.array() + data
    }
}
