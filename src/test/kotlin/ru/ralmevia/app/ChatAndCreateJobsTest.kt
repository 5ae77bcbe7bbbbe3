package ru.ralmevia.app

import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import ru.ralmevia.app.model.formatRub

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h720dp-xhdpi")
class ChatAndCreateJobsTest : JobsTestBase(signedIn = true) {
    @Test
    fun job4_tabsAndHomeShowBalanceActiveOperationsAndRecentWorks() {
        seen("50.00 ₽")
        seen("Активных операций: 0")
        seen("Пока нет работ")
        runBlocking {
            val quote = client.repo.quote("image_generate", mapOf("prompt" to "Рыжий кот", "model_id" to "google/gemini-2.5-flash-image"))
            client.repo.submitOperation(quote.id, "job4")
        }
        recreateAfterProcessDeath()
        seen("46.10 ₽")
        seen("Активных операций: 1")
        seen("Рыжий кот")
        for ((title, marker) in listOf("Чат" to "Новый чат", "Создать" to "Что создаём?", "Работы" to "Поиск по работам",
            "Профиль" to "Пополнить", "Главная" to "Последние работы")) {
            tab(title)
            seen(marker)
        }
    }

    @Test
    fun job5_chatNewModelWebSendPhotoVoiceOpenClearAndDelete() {
        seen("50.00 ₽")
        tab("Чат")
        tap("Новый чат")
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
        viewModel.sendVoice("Голосом")
        seen("Вы написали: «Голосом»")
        compose.activity.onBackPressedDispatcher.onBackPressed()
        tab("Главная")
        tab("Чат") // reloads the list: the chat is titled by its first message
        tap("Привет")
        seen("Вы написали: «Голосом»")
        waitOnMain { stub.received.any { it.startsWith("GET /chat/conversations/") && it.endsWith("/messages") } }
        viewModel.clearContext()
        tap("Удалить чат")
        seen("Чатов пока нет")
        waitOnMain { "DELETE /chat/history" in stub.received && stub.received.any { it.startsWith("DELETE /chat/conversations/") } }
        val balance = runBlocking { client.repo.getBalance() }
        tab("Главная")
        seen(formatRub(balance))
        assertTrue(balance < 0.5)
    }

    @Test
    fun job6_createCatalogueOpensEditorsKeepsComingSoonDisabledAndLeadsToChat() {
        tab("Создать")
        tap("Озвучка текста")
        seen("Текст для озвучки", shown = false)
        tap("Озвучка текста")
        seen("Текст для озвучки")
        tap("Закрыть")
        tap("Видео")
        compose.onNode(hasClickAction() and hasText("Видео")).assertIsNotEnabled()
        seen("Этот раздел пока недоступен", shown = false)
        tap("Чат с нейросетью")
        seen("Новый чат")
    }

    @Test
    fun job7_imageGenerationQuoteConfirmPollAndRefresh() {
        tab("Создать")
        tap("Картинка")
        seen("Gemini 2.5 Flash Image")
        type("Описание", "Рыжий кот")
        tap("Создать")
        seen("Стоимость")
        tap("Отмена")
        seen("Стоимость", shown = false)
        tap("Картинка")
        type("Описание", "Рыжий кот")
        tap("Gemini 2.5 Flash Image")
        tap("GPT Image 1")
        tap("Создать")
        seen("Картинка: GPT Image 1, 1:1, 1K")
        tap("Подтвердить")
        seen("Статус: готово")
        tap("Назад")
        tab("Главная")
        seen("42.00 ₽")
        seen("Рыжий кот")
        assertTrue("POST /operations" in stub.received)
    }

    @Test
    fun job8_imageEditUploadsOnePictureWithInstructionAndPolls() {
        tab("Создать")
        tap("Редактирование")
        tap("Редактирование")
        seen("Gemini 2.5 Flash Image")
        pickPhoto("Выбрать изображение")
        seen("Убрать")
        type("Что изменить", "ab")
        tap("Создать")
        seen("Опишите правки минимум тремя символами.")
        tap("Понятно")
        type("Что изменить", "замени фон на море")
        tap("Создать")
        seen("Статус: готово")
        assertEquals(1, stub.received.count { it == "POST /image/edit" })
    }
}
