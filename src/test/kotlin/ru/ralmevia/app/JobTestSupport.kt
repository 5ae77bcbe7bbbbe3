package ru.ralmevia.app

import android.app.Activity
import android.app.Application
import android.content.Intent
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.isPopup
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.printToString
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import org.junit.After
import org.junit.Rule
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
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h720dp-xhdpi")
abstract class JobsTestBase(signedIn: Boolean = true, grantPermissions: Boolean = true) {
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

    private fun has(text: String, substring: Boolean) = hasText(text, substring) or hasContentDescription(text, substring)

    private fun button(text: String) = hasClickAction() and isEnabled() and has(text, substring = false)

    private fun screen() = compose.onAllNodes(isRoot()).printToString(Int.MAX_VALUE)

    /** Whether some window shows a text or description holding (with [substring] false: being) [text]. */
    protected fun shown(text: String, substring: Boolean = true) =
        compose.onAllNodes(has(text, substring), useUnmergedTree = true).fetchSemanticsNodes(false).isNotEmpty()

    /** Scrolls the first lazy list to a node [matching] if it holds one. */
    private fun scrolledTo(matching: SemanticsMatcher) =
        runCatching { compose.onAllNodes(hasScrollToNodeAction()).onFirst().performScrollToNode(matching) }.isSuccess

    /** Waits until [text] is shown (see [shown]), scrolling a lazy list to it if needed. */
    protected fun seen(text: String, substring: Boolean = true) =
        waitOnMain({ "\"$text\" not shown\n" + screen() }) { shown(text, substring) || scrolledTo(has(text, substring)) }

    protected fun gone(text: String) = waitOnMain({ "\"$text\" still shown\n" + screen() }) { !shown(text) }

    /** The [last] (else the first) node [matching] once it is there, scrolled into view. */
    private fun node(matching: SemanticsMatcher, last: Boolean = false) = run {
        waitOnMain({ "No ${matching.description}\n" + screen() }) {
            compose.onAllNodes(matching).fetchSemanticsNodes(false).isNotEmpty() || scrolledTo(matching)
        }
        val nodes = compose.onAllNodes(matching) // a collection keeps the nodes it found first: take it after the wait
        (if (last) nodes.onLast() else nodes.onFirst()).also { runCatching { it.performScrollTo() } }
    }

    /** Clicks the [last] (else the first) enabled clickable node labelled or described [text]. */
    protected fun tap(text: String, last: Boolean = false) {
        node(button(text), last).performClick()
        compose.waitForIdle()
    }

    /** Replaces the text of the field labelled (or placeheld) by [field]. */
    protected fun type(field: String, text: String) = node(hasSetTextAction() and hasText(field, substring = true)).performTextReplacement(text)

    /** Opens a dropdown by its [label] and picks [option] in the menu. */
    protected fun choose(label: String, option: String) {
        tap(label)
        compose.onNode(button(option) and hasAnyAncestor(isPopup())).performClick()
        compose.waitForIdle()
    }

    /** Taps [label], which opens the photo picker, and answers it with a small PNG. */
    protected fun pickPhoto(label: String) {
        tap(label)
        shadowOf(compose.activity).run { receiveResult(nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(client.photo())) }
        compose.waitForIdle()
    }

    /** Waits for the notice [text], answers it with [button] and waits until it is gone. */
    protected fun dismiss(text: String, button: String = "Понятно") {
        seen(text)
        tap(button)
        gone(text)
    }

    /** The update prompt that follows sign-in (the stand-in offers a newer version) put off, and the account loaded. */
    protected fun ready() {
        dismiss("Доступна версия", "Позже")
        waitOnMain { !shown("0.00 ₽", substring = false) } // its balance on the home screen
    }

    protected fun count(text: String) = compose.onAllNodes(hasText(text) and hasClickAction()).fetchSemanticsNodes().size

    protected fun received(prefix: String) = stub.received.count { it.startsWith(prefix) }

    /** Opens a creation type's editor from the Create tab: the first tap selects its card, the second opens it. */
    protected fun openEditor(card: String) {
        tap("Создать")
        repeat(2) { tap(card) }
        gone("Загрузка списка")
    }

    /** Recreates the activity as after its process ended: the saved state is kept, the view model is new. */
    protected fun recreateAfterProcessDeath() {
        compose.activityRule.scenario.onActivity { it.viewModelStore.clear() }
        compose.activityRule.scenario.recreate()
    }

    /** A new activity with a new view model, as after the app was closed and started again. */
    protected fun restart(): ActivityScenario<MainActivity> {
        compose.activityRule.scenario.close()
        return ActivityScenario.launch(MainActivity::class.java).also { compose.waitForIdle() }
    }
}
