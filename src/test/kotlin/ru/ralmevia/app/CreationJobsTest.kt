package ru.ralmevia.app

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.net.Uri
import android.os.Looper
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.isPopup
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import java.awt.image.BufferedImage
import java.io.File
import java.time.Duration
import java.util.UUID
import javax.imageio.ImageIO
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import ru.ralmevia.app.permissions.missingStartupPermissions
import ru.ralmevia.stub.BackendStub

/**
 * MainActivity started signed in (a session in the Vault) against the stand-in, the startup
 * permissions granted; helpers drive it like a user.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h720dp-xhdpi")
abstract class SignedInAppTest {
    protected val stub = BackendStub.start()
    protected val client = StandInClient(stub).apply {
        signIn()
        shadowOf(context as Application).grantPermissions(*missingStartupPermissions(context))
    }

    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    @After
    fun closeStub() = stub.close()

    private fun button(text: String) = hasText(text) and hasClickAction() and isEnabled()

    protected fun shown(text: String, substring: Boolean = true) =
        compose.onAllNodes(hasText(text, substring) or hasContentDescription(text, substring)).fetchSemanticsNodes().isNotEmpty()

    protected fun waitFor(text: String) = compose.waitUntil(10_000) { shown(text) }

    protected fun waitGone(text: String) = compose.waitUntil(10_000) { !shown(text) }

    /** Waits until [matcher] is on screen, scrolling the screen's lazy list to it while it is not composed. */
    protected fun reveal(matcher: SemanticsMatcher) = compose.waitUntil(10_000) {
        compose.onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty() ||
            runCatching { compose.onAllNodes(hasScrollToNodeAction()).onFirst().performScrollToNode(matcher) }.isSuccess
    }

    /** The [last] (else the first) node matching [matcher], scrolled into view. */
    private fun inView(matcher: SemanticsMatcher, last: Boolean = false): SemanticsNodeInteraction {
        reveal(matcher)
        val nodes = compose.onAllNodes(matcher)
        val node = if (last) nodes.onLast() else nodes.onFirst()
        val scrolls = compose.onAllNodes(matcher and hasAnyAncestor(hasScrollAction())).fetchSemanticsNodes().isNotEmpty()
        return if (scrolls) node.performScrollTo() else node
    }

    protected fun tap(text: String, last: Boolean = false) {
        inView(button(text), last).performClick()
        compose.waitForIdle()
    }

    protected fun type(label: String, text: String, replace: Boolean = false) =
        inView(hasSetTextAction() and hasText(label, substring = true)).let { if (replace) it.performTextReplacement(text) else it.performTextInput(text) }

    /** Opens a dropdown by its [label] and picks [option] in the menu. */
    protected fun choose(label: String, option: String) {
        tap(label)
        compose.onNode(button(option) and hasAnyAncestor(isPopup())).performClick()
        compose.waitForIdle()
    }

    /** The update prompt that follows sign-in (the stand-in offers a newer version), answered "Позже". */
    protected fun ready() {
        waitFor("Доступна версия")
        tap("Позже")
        waitGone("Доступна версия")
        compose.waitUntil(10_000) { !shown("0.00 ₽", substring = false) } // the account loaded: its balance on the home screen
    }

    protected fun dismissNotice(text: String) {
        waitFor(text)
        tap("Понятно")
        waitGone(text)
    }

    /** Lets the operation polling run (a poll every 2 s on the main looper's clock) until [text] shows / [condition] holds. */
    protected fun pollUntil(text: String) = pollUntil { shown(text) }

    protected fun pollUntil(condition: () -> Boolean) = compose.waitUntil(15_000) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        condition()
    }

    protected fun count(text: String) = compose.onAllNodes(hasText(text) and hasClickAction()).fetchSemanticsNodes().size

    protected fun received(prefix: String) = stub.received.count { it.startsWith(prefix) }

    /** Opens a creation type's editor from the Create tab: the first tap selects its card, the second opens it. */
    protected fun openEditor(card: String) {
        tap("Создать")
        repeat(2) { tap(card) }
        waitGone("Загрузка списка")
    }

    /** A new activity with a new view model, as after the app was closed and started again. */
    protected fun restart(): ActivityScenario<MainActivity> {
        compose.activityRule.scenario.close()
        return ActivityScenario.launch(MainActivity::class.java).also { compose.waitForIdle() }
    }

    /** Answers the photo picker the app started with a small PNG file. */
    protected fun answerPicker() {
        val image = BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB)
        for (x in 0 until 64) for (y in 0 until 48) image.setRGB(x, y, x * 4 shl 16 or (y * 5 shl 8) or (x * y % 256))
        val file = File(client.context.cacheDir, "${UUID.randomUUID()}.png").apply { ImageIO.write(image, "png", this) }
        val activity = shadowOf(compose.activity)
        val started = activity.nextStartedActivityForResult
        activity.receiveResult(started.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        compose.waitForIdle()
    }
}

class CreationJobsTest : SignedInAppTest() {
    @Test
    fun speechInOneVoiceAndAsADialogOfTwoVoices() {
        ready()
        openEditor("Озвучка текста")
        type("Текст для озвучки", "Добрый вечер, это проверка озвучки.")
        choose("Голос", "Charon")
        tap("Создать", last = true)
        pollUntil("Озвучка готова")
        assertTrue(shown("Открыть результат"))
        tap("Назад")
        openEditor("Диалог")
        type("Диалог", "Маша: Привет!\nПетя: Здравствуй!")
        choose("Голос первого участника", "Aoede")
        choose("Голос второго участника", "Aoede")
        tap("Создать", last = true)
        dismissNotice("Для диалога выбери два разных голоса.")
        choose("Голос второго участника", "Puck")
        tap("Создать", last = true)
        pollUntil("Озвучка готова")
        assertTrue(received("POST /tts/synthesize") == 2 && received("GET /tts/job/") >= 4)
    }

    @Test
    fun advertisingImageFromBriefToSubmittedOperation() {
        ready()
        openEditor("Рекламная картинка")
        type("Название товара *", "Чайник Заря")
        type("Цена", "990 ₽")
        tap("Добавить")
        answerPicker()
        waitFor("Убрать")
        compose.onNodeWithContentDescription("Сбросить черновик").performClick()
        waitGone("Убрать")
        repeat(2) { tap("Добавить"); answerPicker(); compose.waitUntil(10_000) { count("Убрать") == it + 1 } } // product, style
        tap("Убрать", last = true)
        compose.waitUntil(10_000) { count("Убрать") == 1 && received("DELETE /image/advertising/references/") == 2 }
        tap("Подготовить задание")
        reveal(hasText("• 990 ₽")) // the brief's exact texts in the assistant's idea
        type("Задание для генерации", "Чайник Заря на светлой кухне, крупная надпись «990 ₽»", replace = true)
        tap("Утвердить задание")
        waitFor("Задание утверждено")
        reveal(hasText("на светлой кухне", substring = true)) // the edited prompt is the approved one
        tap("Продолжить")
        waitFor("Цена:")
        tap("Продолжить")
        pollUntil("Статус: готово")
        assertTrue(received("POST /quotes") == 2 && received("POST /operations") == 1 && shown("Рекламная картинка"))
    }
}
