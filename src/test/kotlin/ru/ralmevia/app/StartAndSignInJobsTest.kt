package ru.ralmevia.app

import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.test.platform.app.InstrumentationRegistry
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import ru.ralmevia.app.permissions.missingStartupPermissions

class StartAndSignInJobsTest : JobsTestBase(signedIn = false) {
    @Test
    fun job1_startShowsLoginOrMainAndRecreationRestoresTabAndChat() {
        seen("Войти через Telegram")
        client.signIn()
        // The session is stored behind the UI. Only the new view model made by the recreation
        // picks it up and shows the home screen.
        recreateAfterProcessDeath()
        seen("Активных операций: 0")
        tap("Чат")
        tap("Новый чат")
        type("Сообщение", "Привет")
        tap("Отправить")
        seen("Вы написали: «Привет»")
        recreateAfterProcessDeath()
        // The chat is still shown after a second recreation, and so is its input field.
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
        // Both notice paths checked health, so the stub saw exactly two GET /health requests.
        assertEquals(2, stub.received.count { it == "GET /health" })
    }

    @Test
    fun job2_signInLinkGrantsWelcomeBonusAndSignOutAsksFirst() {
        // The init data is URL-encoded into the link's query. The link reaches the activity as a
        // new intent, the way an external app would send it.
        val link = Intent(Intent.ACTION_VIEW, Uri.parse("ralmevia://telegram-login?init_data=" + Uri.encode(INIT_DATA)))
        compose.activityRule.scenario.onActivity { InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(it, link) }
        dismiss("Приветственный бонус 50 ₽ начислен")
        seen("50.00 ₽")
        tap("Профиль")
        tap("Выйти из аккаунта")
        seen("Для входа понадобится снова открыть ссылку из Telegram.")
        tap("Выйти")
        seen("Войти через Telegram")
        assertTrue("POST /auth/telegram" in stub.received)
    }
}

/**
 * No permissions are granted here, so the start-up rationale screen appears first.
 */
class StartupPermissionsJobTest : JobsTestBase(signedIn = false, grantPermissions = false) {
    @Test
    fun job3_rationaleRequestsThePermissionsAndDeniedHelpOpensAppSettings() {
        seen("Доступ к медиа")
        tap("Продолжить")
        val missing = missingStartupPermissions(client.context).toList()
        // The test expects two requests: every missing permission but the last, then the last
        // alone. Each is answered with -1, which is PERMISSION_DENIED, for every entry.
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
        // The settings screen opened must be the application details screen for this app's own
        // package.
        assertEquals("package:ru.ralmevia.app", settings.dataString)
    }
}
