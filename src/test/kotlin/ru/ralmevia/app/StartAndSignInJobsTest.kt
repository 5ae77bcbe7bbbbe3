package ru.ralmevia.app

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.provider.Settings
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.printToString
import androidx.lifecycle.ViewModelProvider
import androidx.test.platform.app.InstrumentationRegistry
import java.awt.image.BufferedImage
import java.io.File
import java.time.Duration
import javax.imageio.ImageIO
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import ru.ralmevia.app.permissions.missingStartupPermissions
import ru.ralmevia.app.ui.ProductionAppViewModel
import ru.ralmevia.stub.BackendStub

/**
 * MainActivity against the stand-in, driven like a user. The stand-in, the session (when [signedIn]) and the
 * startup permissions (when [grantPermissions]) are set up before the rule starts the activity.
 */
abstract class JobsTestBase(signedIn: Boolean, grantPermissions: Boolean = true) {
    protected val stub = BackendStub.start()
    protected val client = StandInClient(stub).apply {
        if (signedIn) signIn()
        if (grantPermissions) shadowOf(context as Application).grantPermissions(*missingStartupPermissions(context))
    }

    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    @After
    fun closeStub() = stub.close()

    protected val viewModel get() = ViewModelProvider(compose.activity)[ProductionAppViewModel::class.java]

    private fun present(text: String) =
        compose.onAllNodes(hasText(text, substring = true), useUnmergedTree = true).fetchSemanticsNodes(false).isNotEmpty()

    /** Waits up to 10 s until [condition] holds, letting the main looper's clock run on (polling of operations). */
    private fun waitFor(what: String, condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 10_000
        while (!condition()) {
            check(System.currentTimeMillis() < deadline) { "$what after 10 s\n" + compose.onAllNodes(isRoot()).printToString(Int.MAX_VALUE) }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(5)
        }
    }

    /** Scrolls the first lazy list to a node [matching] if it holds one. */
    private fun scrolledTo(matching: SemanticsMatcher) =
        runCatching { compose.onAllNodes(hasScrollToNodeAction()).onFirst().performScrollToNode(matching) }.isSuccess

    /** Waits until [text] is (or with [shown] false: is no longer) in some window, scrolling a list to it if needed. */
    protected fun seen(text: String, shown: Boolean = true) = waitFor("\"$text\" ${if (shown) "not shown" else "still shown"}") {
        (present(text) || shown && scrolledTo(hasText(text, substring = true))) == shown
    }

    /** Clicks the first clickable node labelled or described [text] once it is there, scrolling a list to it if needed. */
    protected fun tap(text: String) {
        val label = hasText(text) or hasContentDescription(text)
        val target = { compose.onAllNodes(hasClickAction() and label) } // a collection keeps the nodes it found first
        waitFor("no \"$text\" to click") { target().fetchSemanticsNodes(false).isNotEmpty() || scrolledTo(label) }
        target().onFirst().performClick()
        compose.waitForIdle()
    }

    protected fun tab(title: String) {
        compose.onNode(hasText(title) and SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Tab)).performClick()
        compose.waitForIdle()
    }

    /** Replaces the text of the field labelled (or placeheld) by [field]. */
    protected fun type(field: String, text: String) =
        compose.onAllNodes(hasSetTextAction() and hasText(field, substring = true)).onFirst().performTextReplacement(text)

    /** Taps [button], which opens the photo picker, and answers it with a small PNG. */
    protected fun pickPhoto(button: String) {
        tap(button)
        val file = File(client.context.cacheDir, "photo-${System.nanoTime()}.png")
        ImageIO.write(BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB).apply {
            for (x in 0 until 64) for (y in 0 until 48) setRGB(x, y, x * 4 shl 16 or (y * 5 shl 8) or (x * y % 256))
        }, "png", file)
        compose.activityRule.scenario.onActivity {
            val request = shadowOf(it).nextStartedActivityForResult
            shadowOf(it).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        }
    }

    /** Recreates the activity as after its process ended: the saved state is kept, the view model is new. */
    protected fun recreateAfterProcessDeath() {
        compose.activityRule.scenario.onActivity { it.viewModelStore.clear() }
        compose.activityRule.scenario.recreate()
    }
}

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h720dp-xhdpi")
class StartAndSignInJobsTest : JobsTestBase(signedIn = false) {
    @Test
    fun job1_startShowsLoginOrMainAndRecreationRestoresTabAndChat() {
        seen("Войти через Telegram")
        client.signIn()
        recreateAfterProcessDeath()
        seen("Активных операций: 0")
        tab("Чат")
        tap("Новый чат")
        type("Сообщение", "Привет")
        tap("Отправить")
        seen("Вы написали: «Привет»")
        recreateAfterProcessDeath()
        seen("Вы написали: «Привет»")
        seen("Отправить")
    }

    @Test
    fun job2_loginButtonsShowNoticesCheckTheSessionAndCancel() {
        tap("Войти через Telegram")
        seen("Health: ok")
        tap("Проверить вход")
        seen("Войдите через @RalmeVia_bot")
        tap("Демо-режим")
        seen("Health: ok")
        tap("Отмена")
        seen("Войти через Telegram")
        client.signIn()
        tap("Проверить вход")
        seen("Активных операций")
        assertEquals(2, stub.received.count { it == "GET /health" })
    }

    @Test
    fun job2_signInLinkGrantsWelcomeBonusAndSignOutAsksFirst() {
        val link = Intent(Intent.ACTION_VIEW, Uri.parse("ralmevia://telegram-login?init_data=" + Uri.encode(INIT_DATA)))
        compose.activityRule.scenario.onActivity { InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(it, link) }
        seen("Приветственный бонус 50 ₽ начислен")
        tap("Понятно")
        seen("50.00 ₽")
        tab("Профиль")
        tap("Выйти из аккаунта")
        seen("Для входа понадобится снова открыть ссылку из Telegram.")
        tap("Выйти")
        seen("Войти через Telegram")
        assertTrue("POST /auth/telegram" in stub.received)
    }
}

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h720dp-xhdpi")
class StartupPermissionsJobTest : JobsTestBase(signedIn = false, grantPermissions = false) {
    @Test
    fun job3_rationaleRequestsThePermissionsAndDeniedHelpOpensAppSettings() {
        seen("Доступ к медиа")
        tap("Продолжить")
        val missing = missingStartupPermissions(client.context).toList()
        for (asked in listOf(missing.dropLast(1), missing.takeLast(1))) {
            compose.activityRule.scenario.onActivity {
                val request = shadowOf(it).lastRequestedPermission
                assertEquals(asked, request.requestedPermissions.toList())
                it.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, IntArray(asked.size) { -1 })
            }
            compose.waitForIdle()
        }
        seen("Доступ не разрешён")
        tap("Настройки")
        val settings = shadowOf(compose.activity).nextStartedActivity
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.action)
        assertEquals("package:ru.ralmevia.app", settings.dataString)
    }
}
