package ru.ralmevia.app

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.os.Looper
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isFocused
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.printToString
import androidx.test.platform.app.InstrumentationRegistry
import java.io.File
import java.io.FileOutputStream
import java.time.Duration
import kotlin.system.exitProcess
import org.junit.Rule
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.Request
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import ru.ralmevia.stub.BackendStub

/**
 * Starts the app headless against the backend stand-in (stubs/), outside Maven and Surefire:
 *   tools/run-app.sh 'open ralmevia://telegram-login?init_data=…' 'wait Главная' tree
 * With no arguments it reads the same commands from standard input, one a line.
 * Robolectric only runs behind a JUnit runner, so main() hands one JUnit method to JUnitCore.
 */
object AppLauncher {
    @JvmStatic
    fun main(args: Array<String>) {
        System.setProperty("robolectric.usePreinstrumentedJars", "false")
        AppSession.commands = args.toList()
        // Native graphics (needed by `shot`) load on x86-64 only; elsewhere the default mode runs.
        val native = System.getProperty("os.arch") in setOf("amd64", "x86_64")
        val session = if (native) NativeAppSession::class.java else AppSession::class.java
        val result = JUnitCore().run(Request.method(session, "run"))
        result.failures.forEach { System.err.println(it.trace) }
        exitProcess(if (result.wasSuccessful()) 0 else 1)
    }
}

/** Not picked up by Surefire (no *Test name); run through AppLauncher. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h720dp-xhdpi")
open class AppSession {
    companion object {
        // set by AppLauncher.main in the system class loader; read back from the sandbox via a property
        var commands: List<String>
            get() = System.getProperty("app.session.commands").orEmpty().split('\u0000').filter { it.isNotBlank() }
            set(value) { System.setProperty("app.session.commands", value.joinToString("\u0000")) }

        const val HELP = "commands: tree | click <text> | type <text> | wait <text> | open <url> | shot <file.png> | quit"
    }

    // Declared before the rule: the stand-in sets the properties the app's client is built from.
    private val backend = BackendStub.start()

    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun run() {
        val script = commands
        val input = if (script.isEmpty()) generateSequence { print("> "); System.out.flush(); readLine() } else script.asSequence()
        var failed: Throwable? = null
        // ActivityScenario knows its activity by the launch intent; `open` replaces it (setIntent).
        val launchIntent = compose.activity.intent
        try {
            for (line in input) {
                val cmd = line.substringBefore(' ').trim()
                val arg = line.substringAfter(' ', "").trim()
                if (script.isNotEmpty()) println("> $line")
                try {
                    when (cmd) {
                        // every window: a dropdown menu or dialog is a root of its own
                        "tree" -> println(compose.onAllNodes(isRoot()).printToString(maxDepth = Int.MAX_VALUE))
                        "click" -> { compose.onAllNodes(hasText(arg) or hasContentDescription(arg)).onFirst().performClick(); settle() }
                        "type" -> { editable().performTextInput(arg); settle() }
                        "wait" -> waitFor(arg)
                        "open" -> {
                            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(arg))
                            compose.activityRule.scenario.onActivity { InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(it, intent) }
                            settle()
                        }
                        "shot" -> println(screenshot(File(arg.ifEmpty { "target/screenshots/launcher.png" })))
                        "quit", "exit" -> break
                        "" -> {}
                        else -> println(HELP)
                    }
                } catch (e: Throwable) {
                    println("failed: ${e.message?.lineSequence()?.take(3)?.joinToString(" ")}")
                    failed = failed ?: e
                }
            }
        } finally {
            compose.activityRule.scenario.onActivity { it.intent = launchIntent }
            backend.close()
        }
        failed?.let { throw it }
    }

    /** The focused text field, else the first one on screen. */
    private fun editable(): SemanticsNodeInteraction {
        val focused = compose.onAllNodes(hasSetTextAction() and isFocused())
        return if (focused.fetchSemanticsNodes().isNotEmpty()) focused.onFirst() else compose.onAllNodes(hasSetTextAction()).onFirst()
    }

    /** Lets the main looper's clock follow real time a little, so delayed work (polling) runs too. */
    private fun settle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
        compose.waitForIdle()
    }

    /** Waits up to 30 s for [text] (substring of a text or content description) to be on screen. */
    private fun waitFor(text: String) {
        val end = System.currentTimeMillis() + 30_000
        val matcher = hasText(text, substring = true) or hasContentDescription(text, substring = true)
        while (compose.onAllNodes(matcher).fetchSemanticsNodes().isEmpty()) {
            check(System.currentTimeMillis() < end) { "\"$text\" did not appear within 30 s" }
            Thread.sleep(50)
            settle()
        }
    }

    private fun screenshot(out: File): String {
        if (javaClass.getAnnotation(GraphicsMode::class.java)?.value != GraphicsMode.Mode.NATIVE) {
            return "shot: not on this machine (needs Robolectric's native graphics, x86-64 only)"
        }
        compose.waitForIdle()
        val view = compose.activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        out.absoluteFile.parentFile.mkdirs()
        FileOutputStream(out).use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        return "saved " + out.path
    }
}

/** The same session in native graphics mode, so `shot` draws real pixels (x86-64 only). */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class NativeAppSession : AppSession()
