package ru.ralmevia.app

import android.app.Activity
import android.app.DownloadManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.os.Looper
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.isFocused
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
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
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowActivity
import org.robolectric.shadows.ShadowToast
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

        const val HELP = "commands: tree | click <text> | type <text> | wait <text> | open <url> | pick <file> | allow | deny | back" +
            " | shot <file.png> | quit"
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
                        "click" -> { inView((hasText(arg) or hasContentDescription(arg)) and isEnabled(), "an enabled \"$arg\"").performClick(); settle() }
                        "type" -> { editable().performTextInput(arg); settle() }
                        "wait" -> inView(hasText(arg, substring = true) or hasContentDescription(arg, substring = true), "\"$arg\"")
                        "pick" -> pick(File(arg).absoluteFile)
                        "allow", "deny" -> answerPermissions(cmd == "allow")
                        "back" -> { compose.activity.onBackPressedDispatcher.onBackPressed(); settle() }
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
                reportHandOffs()
            }
        } finally {
            compose.activityRule.scenario.onActivity { it.intent = launchIntent }
            backend.close()
        }
        failed?.let { throw it }
    }

    /**
     * Waits up to 30 s for a node [matching] ([what] names it) and returns the first, brought into view: lazy lists
     * are scrolled to it (once a second) while it is not composed, then it is scrolled into view.
     */
    private fun inView(matching: SemanticsMatcher, what: String): SemanticsNodeInteraction {
        val end = System.currentTimeMillis() + 30_000
        var nextScroll = 0L
        while (compose.onAllNodes(matching).fetchSemanticsNodes().isEmpty()) {
            check(System.currentTimeMillis() < end) { "$what did not appear within 30 s" }
            if (System.currentTimeMillis() >= nextScroll) {
                if (scrollListsTo(matching)) break
                nextScroll = System.currentTimeMillis() + 1_000
            }
            Thread.sleep(50)
            settle()
        }
        return compose.onAllNodes(matching).onFirst().also { runCatching { it.performScrollTo() }; compose.waitForIdle() }
    }

    /** Scrolls each lazy list on screen to a node [matching] until one holds it; whether one did. */
    private fun scrollListsTo(matching: SemanticsMatcher): Boolean {
        val lists = compose.onAllNodes(hasScrollToNodeAction())
        return (0 until lists.fetchSemanticsNodes().size).any { runCatching { lists[it].performScrollToNode(matching) }.isSuccess }
    }

    /** Answers the activity the app started for a result (the photo picker) with [file]. */
    private fun pick(file: File) {
        check(file.isFile) { "no file $file" }
        val request = awaitingResult ?: error("no activity waits for a result: click the control that opens the picker first")
        awaitingResult = null
        shadowOf(compose.activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        settle()
    }

    /** Answers the pending permission request, as its system dialog would: all that it asks granted ([granted]) or denied. */
    private fun answerPermissions(granted: Boolean) {
        val request = awaitingPermissions ?: error("no permission request is pending")
        awaitingPermissions = null
        val permissions = request.intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES).orEmpty()
        val app = shadowOf(RuntimeEnvironment.getApplication())
        if (granted) app.grantPermissions(*permissions) else app.denyPermissions(*permissions)
        val result = if (granted) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
        val answer = Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, permissions)
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, IntArray(permissions.size) { result })
        shadowOf(compose.activity).receiveResult(request.intent, Activity.RESULT_OK, answer)
        settle()
    }

    private var awaitingResult: ShadowActivity.IntentForResult? = null
    private var awaitingPermissions: ShadowActivity.IntentForResult? = null
    private var downloadsSeen = 0
    private var toastsSeen = 0

    /** Prints what the app handed to Android since the last command: activities started, downloads queued, toasts. */
    private fun reportHandOffs() {
        val activity = shadowOf(compose.activity)
        while (true) {
            val started = activity.nextStartedActivityForResult ?: break
            activity.nextStartedActivity // the same start, kept in a second list
            val intent = started.intent
            if (intent.action == PackageManager.ACTION_REQUEST_PERMISSIONS) {
                awaitingPermissions = started
                println("permission request: ${intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES).orEmpty().joinToString()}")
                continue
            }
            if (started.requestCode >= 0) awaitingResult = started
            println("started activity: ${intent.action} ${intent.data ?: ""}${if (started.requestCode >= 0) " (for a result)" else ""}")
        }
        val downloads = shadowOf(compose.activity.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager)
        for (id in downloadsSeen until downloads.requestCount) {
            val request = shadowOf(downloads.getRequest(id.toLong()))
            println("queued download: ${request.uri} \"${request.title}\"")
        }
        downloadsSeen = downloads.requestCount
        if (ShadowToast.shownToastCount() > toastsSeen) println("toast: ${ShadowToast.getTextOfLatestToast()}")
        toastsSeen = ShadowToast.shownToastCount()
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
