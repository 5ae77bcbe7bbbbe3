/*
 * Drives the signed-in MainActivity against the backend stub like a user, through JobsTestBase's
 * seen, tap and type helpers. Those helpers run the main looper while they wait, so each step sees
 * what the previous one caused. Some steps go around the UI: client.repo calls the stub directly,
 * and viewModel calls the activity's own view model. stub.received holds the requests the stub
 * recorded, and the tests count them to check which endpoints were hit and how often. JUnit builds
 * a new test instance for each method, so each test gets its own stub and its own launched
 * activity.
 */
package ru.ralmevia.app

import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performClick
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import ru.ralmevia.app.model.formatRub

class ChatAndCreateJobsTest : JobsTestBase() {
    @Test
    fun job4_tabsAndHomeShowBalanceActiveOperationsAndRecentWorks() {
        seen("50.00 ₽")
        seen("Активных операций: 0")
        seen("Пока нет работ")
        // The operation is quoted and submitted through the repository, not the UI. That is why
        // the activity is recreated next: the new view model reloads the balance, the active
        // operations and the works, and 50.00 falls to 46.10.
        runBlocking {
            val quote = client.repo.quote("image_generate", mapOf("prompt" to "Рыжий кот", "model_id" to "google/gemini-2.5-flash-image"))
            client.repo.submitOperation(quote.id, "job4")
        }
        recreateAfterProcessDeath()
        seen("46.10 ₽")
        seen("Активных операций: 1")
        seen("Рыжий кот")
        // Each tab is tapped in turn, and the test waits for a text that the tab's screen shows.
        // The list ends on Главная.
        for ((title, marker) in listOf("Чат" to "Новый чат", "Создать" to "Что создаём?", "Работы" to "Поиск по работам",
            "Профиль" to "Пополнить", "Главная" to "Последние работы")) {
            tap(title)
            seen(marker)
        }
    }

    @Test
    fun job5_chatNewModelWebSendPhotoVoiceOpenClearAndDelete() {
        seen("50.00 ₽")
        tap("Чат")
        tap("Новый чат")
        // The texts Бесплатные, PRO and the price line must all be shown before GPT-6 Sol is
        // tapped. GPT-6 Sol then has to bring up its warning text.
        tap("DeepSeek V3")
        seen("Бесплатные")
        seen("PRO")
        seen("Очень дорого · ~4.05 ₽ · 10к+1к токенов")
        tap("GPT-6 Sol")
        seen("Очень дорогая модель.")
        tap("Поиск в интернете")
        type("Сообщение", "Привет")
        tap("Отправить")
        seen("Вы написали: «Привет»")
        seen("Веб-поиск: включён.")
        pickPhoto("Фото")
        tap("Отправить")
        seen("пикселей.")
        // The voice message goes straight through the view model, so no recording is involved.
        viewModel.sendVoice("Голосом")
        seen("Вы написали: «Голосом»")
        compose.activity.onBackPressedDispatcher.onBackPressed()
        tap("Главная")
        tap("Чат") // reloads the list: the chat is titled by its first message
        tap("Привет")
        seen("Вы написали: «Голосом»")
        // Before the context is cleared, the test waits until the stub has served one
        // conversation's messages. This shows the reopened chat was loaded from the backend.
        waitOnMain { stub.received.any { it.startsWith("GET /chat/conversations/") && it.endsWith("/messages") } }
        viewModel.clearContext()
        tap("Удалить чат")
        seen("Чатов пока нет")
        // waitOnMain keeps the looper running until the stub has recorded both deletions: the
        // history clear and the conversation delete.
        waitOnMain { "DELETE /chat/history" in stub.received && stub.received.any { it.startsWith("DELETE /chat/conversations/") } }
        // The balance is read from the stub after all the sends. The home screen must show the
        // same amount formatted by formatRub, and the amount must be below 0.5.
        val balance = runBlocking { client.repo.getBalance() }
        tap("Главная")
        seen(formatRub(balance))
        assertTrue(balance < 0.5)
    }

    @Test
    fun job6_createCatalogueOpensEditorsKeepsComingSoonDisabledAndLeadsToChat() {
        tap("Создать")
        tap("Озвучка текста")
        gone("Текст для озвучки")
        tap("Озвучка текста")
        seen("Текст для озвучки")
        tap("Закрыть")
        seen("Видео")
        // The Видео card is clickable but disabled. Clicking it must not bring up the unavailable
        // notice.
        compose.onNode(hasClickAction() and hasText("Видео")).assertIsNotEnabled().performClick()
        gone("Этот раздел пока недоступен")
        tap("Чат с нейросетью")
        seen("Новый чат")
    }

    @Test
    fun job7_imageGenerationQuoteConfirmPollAndRefresh() {
        tap("Создать")
        tap("Картинка")
        seen("Gemini 2.5 Flash Image")
        type("Описание", "Рыжий кот")
        // The first Создать only shows the cost. Отмена closes it, and nothing is submitted.
        tap("Создать")
        seen("Стоимость")
        tap("Отмена")
        gone("Стоимость")
        tap("Картинка")
        type("Описание", "Рыжий кот")
        tap("Gemini 2.5 Flash Image")
        tap("GPT Image 1")
        tap("Создать")
        seen("Картинка: GPT Image 1, 1:1, 1K")
        tap("Подтвердить")
        seen("Статус: готово")
        tap("Назад")
        tap("Главная")
        seen("42.00 ₽")
        seen("Рыжий кот")
        // The confirmed generation took the balance from 50.00 to 42.00, and the stub recorded the
        // POST that submitted it.
        assertTrue("POST /operations" in stub.received)
    }

    @Test
    fun job8_imageEditUploadsOnePictureWithInstructionAndPolls() {
        openEditor("Редактирование")
        seen("Gemini 2.5 Flash Image")
        pickPhoto("Выбрать изображение")
        seen("Убрать")
        type("Что изменить", "ab")
        tap("Создать")
        // The two-character instruction is rejected with a notice, and the notice has to be
        // dismissed before the longer text is typed.
        dismiss("Опишите правки минимум тремя символами.")
        type("Что изменить", "замени фон на море")
        client.vault.edit { it.getJSONObject("session").put("access_token", "at-expired") } // renewed for the upload
        tap("Создать")
        seen("Статус: готово")
        assertEquals(2, stub.received.count { it == "POST /image/edit" }) // the first, with the expired token, got a 401
        assertEquals(1, stub.received.count { it == "POST /auth/refresh" })
    }
}
