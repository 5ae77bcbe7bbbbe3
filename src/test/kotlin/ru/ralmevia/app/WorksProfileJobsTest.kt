/*
 * Drives the app's screens through the JobsTestBase helpers against BackendStub, covering the
 * works list, the operation view, the profile, the update prompt and back navigation. Each test
 * seeds data through client.repo, which talks to the same stub, then taps and checks visible text.
 * Request counts are read before an action and compared afterwards, so a wait can tell a new
 * request from one made earlier.
 */
package ru.ralmevia.app

import android.app.DownloadManager
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelected
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.test.espresso.Espresso
import java.util.UUID
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

class WorksProfileJobsTest : JobsTestBase() {
    /** An image operation submitted through the app's own repository, polled [polls] times (two finish it). */
    private fun submitImage(prompt: String, polls: Int = 0) = runBlocking {
        // Each call gets a fresh random client operation id, because BackendStub returns the
        // existing operation for a client id it has already seen instead of creating and charging
        // a new one.
        val quote = client.repo.quote("image_generate", mapOf("prompt" to prompt, "model_id" to "openai/gpt-image-1"))
        val op = client.repo.submitOperation(quote.id, UUID.randomUUID().toString())
        // With polls = 0 the operation stays queued; one poll leaves it running at 50%.
        repeat(polls) { client.repo.pollOperation(op.id, "image_generate") }
    }

    @Test
    fun worksFilterSearchPagingFavouriteOpenAndEdit() {
        runBlocking { repeat(40) { client.repo.synthesize("Заметка ${it + 1}", "Kore") } }
        submitImage("Рыжий кот на крыше", polls = 2)
        ready()
        tap("Работы")
        seen("Рыжий кот на крыше")
        tap("Показать ещё")
        // An exact match is asked for because "Заметка 1" is also the start of "Заметка 10" to
        // "Заметка 19".
        seen("Заметка 1", substring = false)
        type("Поиск по работам", "Заметка 7")
        tap("Найти")
        gone("Рыжий кот на крыше")
        // Taken before the refresh so that the wait below sees a request made after it, not the
        // load caused by the search.
        val loads = received("GET /history")
        tap("Обновить")
        // BackendStub matches the lowercased search as a substring of the title, so "Заметка 7"
        // finds only that note: "Заметка 17" has a "1" after the space.
        waitOnMain { received("GET /history") > loads && shown("Заметка 7") && !shown("Заметка 8") }
        tap("Картинки")
        gone("Заметка")
        tap("В избранное")
        tap("Убрать из избранного")
        // Two POSTs, because BackendStub flips the favourite flag on each request, so the work
        // ends up not favourite again.
        waitOnMain { received("POST /works/") == 2 && !shown("Убрать из избранного") }
        tap("Открыть")
        type("Что изменить на картинке", "Сделай фон синим")
        tap("Изменить картинку")
        gone("Рыжий кот на крыше")
        seen("Статус: готово")
        // Kept to prove that the second edit below starts a different operation.
        val firstEdit = viewModel.state.value.activeOperation?.id
        tap("Назад")
        tap("Открыть", last = true) // the same work (listed below its edit), edited again with another prompt
        type("Что изменить на картинке", "Сделай фон красным")
        tap("Изменить картинку")
        waitOnMain { viewModel.state.value.activeOperation?.kind == "image_edit" }
        // BackendStub hands back the earlier operation when an Idempotency-Key repeats, so equal
        // ids would mean the second edit reused the first one's key.
        assertNotEquals(firstEdit, viewModel.state.value.activeOperation?.id)
        // The second page must have been asked for before the search was typed, with offset 40 and
        // no search parameter.
        assertTrue(stub.received.any { it.startsWith("GET /history") && "offset=40" in it && "search=" !in it })
        assertEquals(2, received("POST /image/edit"))
    }

    @Test
    fun operationViewShowsProgressRefreshesCancelsAndGoesBack() {
        // Both operations stay queued. Works are listed newest first, so the first "Открыть" opens
        // the boat and the last one opens the lighthouse.
        submitImage("Маяк на скале")
        submitImage("Лодка у причала")
        ready()
        tap("Работы")
        tap("Открыть")
        seen("Статус: в очереди")
        // Each refresh is one status request, and BackendStub moves the operation one step per
        // request: queued to running at 50%, then running to completed.
        tap("Обновить")
        seen("Готово на 50%")
        tap("Обновить")
        seen("Статус: готово")
        compose.onNodeWithContentDescription("Результат").assertExists()
        tap("Назад")
        tap("Открыть", last = true)
        seen("Маяк на скале")
        // Cancelling is accepted only while the operation is queued or running; BackendStub then
        // refunds its cost.
        tap("Отменить")
        dismiss("Операция отменена")
        assertTrue(shown("Лодка у причала") && received("DELETE /image/job/") == 1)
    }

    @Test
    fun profileBalanceHistoryTopupSupportThemeAndNotices() {
        ready()
        tap("Профиль")
        seen("Доступный баланс")
        // Matches the 0.5 USD welcome bonus that BackendStub credits at the first sign-in, at 100
        // ₽ per dollar.
        assertTrue(shown("50.00 ₽"))
        tap("История")
        seen("Приветственный бонус")
        val ledgerLoads = received("GET /ledger")
        tap("Обновить")
        waitOnMain { received("GET /ledger") > ledgerLoads }
        tap("Назад")
        tap("Пополнить")
        type("Сумма, ₽", "500")
        tap("Отправить заявку")
        dismiss("отправлена")
        seen("Заявка 500.00 ₽ · ожидает подтверждения")
        tap("Обращения в поддержку")
        tap("Написать в поддержку")
        type("Тема", "Не пришёл чек")
        type("Сообщение", "Оплатил, а чека нет.")
        tap("Отправить обращение")
        tap("Не пришёл чек")
        seen("Оплатил, а чека нет.")
        type("Сообщение в поддержку", "Номер заказа 15")
        tap("Отправить")
        // The trailing slash leaves out "POST /support/tickets", which created the ticket, so only
        // the follow-up message is counted.
        waitOnMain { received("POST /support/tickets/") == 1 }
        tap("Обновить")
        // Two message loads: one when the chat opened and one from this refresh.
        waitOnMain { received("GET /support/tickets/") == 2 && shown("Номер заказа 15") }
        tap("Закрыть чат")
        seen("Доступный баланс")
        // Each row shows a notice, which is dismissed before the next row is tapped.
        mapOf("Уведомления" to "настраиваются в настройках Android", "Экспорт данных" to "Экспорт не выполнен",
            "Удалить аккаунт" to "Удаление не выполнено").forEach { (row, notice) -> tap(row); dismiss(notice) }
        tap("Тёмная")
        // The selected theme must still be selected in a freshly started app.
        restart().use {
            ready()
            tap("Профиль")
            compose.onNode(hasText("Тёмная") and isSelected()).assertExists()
        }
    }

    @Test
    fun updatePromptDownloadsThroughDownloadManagerOrIsPutOff() {
        // The prompt must appear without ready(), straight after start; BackendStub announces
        // version code 88 with a changelog that begins "Версия 88 стенда".
        seen("Доступна версия 1.1")
        assertTrue(shown("Версия 88 стенда") && received("GET /apks/version.json") == 1)
        tap("Скачать")
        gone("Доступна версия")
        // The first request queued with DownloadManager, read through the Robolectric shadows.
        val request = shadowOf(shadowOf(client.context.getSystemService(DownloadManager::class.java)).getRequest(0))
        assertEquals(stub.url + "apks/app-debug.apk", request.uri.toString())
        assertEquals("Скачивание начато. Следите за уведомлением.", ShadowToast.getTextOfLatestToast())
        restart().use { ready() }
        // Starting the app again does not queue a second download.
        assertEquals(1, shadowOf(client.context.getSystemService(DownloadManager::class.java)).requestCount)
    }

    @Test
    fun errorsAreDismissedAndBackClosesTheInnermostLayer() {
        ready()
        openEditor("Редактирование")
        // The last "Создать" is the editor's own button; with no picture uploaded it gives the
        // error.
        tap("Создать", last = true)
        dismiss("Загрузите одно изображение")
        tap("Создать", last = true)
        seen("Загрузите одно изображение")
        // The first back press must close only the error, leaving the editor open; the second one
        // below closes the editor itself.
        Espresso.pressBack()
        gone("Загрузите одно изображение")
        assertTrue(shown("Что изменить"))
        Espresso.pressBack()
        seen("Что создаём?")
    }
}
