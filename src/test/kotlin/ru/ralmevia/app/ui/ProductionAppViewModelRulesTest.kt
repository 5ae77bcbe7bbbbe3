/*
 * Checks the validation and ordering rules of ProductionAppViewModel against BackendStub. A
 * failing create() is checked both for its error text and for the absence of the request it would
 * have sent, counted from the stub's request log. Most tests start from signedInModel, so that
 * startup requests have already finished before anything is counted.
 */
package ru.ralmevia.app.ui

import android.os.Looper
import java.util.UUID
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import ru.ralmevia.app.StandInClient
import ru.ralmevia.app.model.AdvertisingReference
import ru.ralmevia.app.model.CreationType
import ru.ralmevia.app.waitOnMain
import ru.ralmevia.stub.BackendStub

@RunWith(RobolectricTestRunner::class)
class ProductionAppViewModelRulesTest {
    private val stub = BackendStub.start()
    private val client = StandInClient(stub)

    @After
    fun close() = stub.close()

    private fun model() = ProductionAppViewModel(client.repo, client.context)

    /** Signed in and settled: bootstrap done and the update check answered. */
    private fun signedInModel(): ProductionAppViewModel {
        client.signIn()
        // Waiting for both readiness and the answer to the update check keeps the startup requests
        // from mixing with the requests the test counts.
        return model().also { vm -> waitOnMain { vm.state.value.ready && vm.state.value.pendingUpdate != null } }
    }

    private fun ProductionAppViewModel.open(type: CreationType) {
        openEditor(type)
        // Waits until both catalogue loads have ended, whether they succeeded or failed.
        waitOnMain { !state.value.imageModelsLoading && !state.value.ttsVoicesLoading }
    }

    private fun ProductionAppViewModel.createFails(): String? {
        // Clearing the error first means the returned message can only come from this create()
        // call.
        dismissError()
        create()
        return state.value.errorMessage
    }

    /**
     * Counts by prefix, so posts("/") counts every POST.
     */
    private fun posts(path: String) = stub.received.count { it.startsWith("POST $path") }

    private fun picture() = client.photo().toString()

    private fun ProductionAppViewModel.upload(role: String) {
        uploadAdvertisingReference(picture(), role)
        // Waits for each upload to finish, so the next one does not overlap with it.
        waitOnMain { !state.value.advertisingBusy }
    }

    @Test
    fun createRefusesDisabledSectionsAndEditorsWithoutTheirCatalogue() {
        // Without a session, BackendStub answers the model and voice lists with 401.
        val vm = model() // not signed in: both catalogues fail to load
        vm.open(CreationType.IMAGE)
        vm.updatePrompt("Рыжий кот")
        assertEquals("Список моделей недоступен. Запрос не отправлен, чтобы не выбрать случайную модель.", vm.createFails())
        vm.open(CreationType.TTS_SINGLE)
        vm.updatePrompt("Привет")
        assertEquals("Список голосов недоступен. Запрос не отправлен с неподтверждённым голосом.", vm.createFails())
        vm.open(CreationType.VIDEO)
        vm.updatePrompt("Закат")
        assertEquals("Этот раздел пока недоступен.", vm.createFails())
        // A disabled section also closes the editor.
        assertNull(vm.state.value.editorOpenFor)
        assertEquals(0, posts("/"))
    }

    @Test
    fun imageEditorsNeedADescriptionOnePictureAndAnInstructionOfThreeCharacters() {
        val vm = signedInModel()
        vm.open(CreationType.IMAGE)
        assertEquals("Заполните описание.", vm.createFails())
        vm.open(CreationType.EDIT)
        // Two references, separated by a comma, where exactly one is needed.
        vm.setCreationParam("reference_uris", "${picture()},${picture()}")
        vm.updatePrompt("Сделай фон синим")
        assertEquals("Загрузите одно изображение для редактирования.", vm.createFails())
        vm.setCreationParam("reference_uris", picture())
        // Trimmed, " ок " has only two characters, one short of the three required.
        vm.updatePrompt(" ок ")
        assertEquals("Опишите правки минимум тремя символами.", vm.createFails())
        assertEquals(0, posts("/quotes") + posts("/image/edit"))
    }

    @Test
    fun speechNeedsTextWithinLimitsAndADialogTwoSpeakersWithTwoDifferentVoices() {
        val vm = signedInModel()
        vm.open(CreationType.TTS_DIALOG)
        vm.updatePrompt("  ")
        assertEquals("Введите текст для озвучки.", vm.createFails())
        // "Аня: " is 5 characters, so with 1996 more the text is 2001 characters, one over the
        // limit.
        vm.updatePrompt("Аня: " + "а".repeat(1996))
        assertEquals("Максимальная длина текста — 2 000 символов.", vm.createFails())
        // Names differing only in case count as one speaker, so this text has just one
        // participant.
        vm.updatePrompt("Аня: Привет!\nаня: Как дела?")
        assertEquals("Для диалога нужны реплики ровно двух участников. Пример: Маша: Привет! / Петя: Привет!", vm.createFails())
        vm.updatePrompt("Аня: Привет!\nБоб: Привет!")
        vm.setCreationParam("voice", "Puck")
        vm.setCreationParam("voice2", "Puck")
        assertEquals("Для диалога выбери два разных голоса.", vm.createFails())
        assertEquals(0, posts("/tts/synthesize"))

        // Valid: sent as Speaker1/Speaker2 text (the stand-in refuses anything else).
        vm.setCreationParam("voice2", "Kore")
        vm.create()
        waitOnMain { vm.state.value.activeOperation != null || vm.state.value.errorMessage != null }
        assertNull(vm.state.value.errorMessage)
        assertEquals("tts_dialog", vm.state.value.activeOperation?.kind)
    }

    @Test
    fun advertisingBriefNeedsAProductPhotoAndHoldsThreePhotosAtMost() {
        val vm = signedInModel()
        vm.open(CreationType.ADVERTISING_IMAGE)
        vm.setCreationParam("product_name", "Чайник")
        // A style picture alone does not count as a product photo.
        vm.upload("style")
        assertEquals("Добавьте фотографию товара.", vm.createFails())
        assertEquals(0, posts("/image/advertising/prompt"))

        vm.upload("product")
        vm.upload("logo")
        val firstProduct = vm.state.value.advertisingReferences.single { it.role == "product" }.assetId
        vm.upload("product") // same role: replaces the earlier photo, which is deleted on the server
        waitOnMain { "DELETE /image/advertising/references/$firstProduct" in stub.received }
        // The new product photo joins the end of the list, after style and logo.
        assertEquals(listOf("style", "logo", "product"), vm.state.value.advertisingReferences.map { it.role })

        // A fourth reference is refused, and the list stays at three.
        vm.attachAdvertisingReference(AdvertisingReference("4", "background", "image/jpeg", picture()))
        assertEquals("Можно добавить фото товара, стиля и логотип — не больше трёх фото.", vm.state.value.errorMessage)
        assertEquals(3, vm.state.value.advertisingReferences.size)
    }

    @Test
    fun editingTheApprovedPromptOrTheBriefDropsTheApproval() {
        val vm = signedInModel()
        vm.open(CreationType.ADVERTISING_IMAGE)
        vm.setCreationParam("product_name", "Чайник")
        vm.upload("product")
        fun approve() {
            // For the advertising editor, create() asks BackendStub to draft the image prompt;
            // approval then sends the prompt back to be signed off.
            vm.create()
            waitOnMain { vm.state.value.advertisingPromptPreview != null && !vm.state.value.advertisingBusy }
            vm.approveAdvertisingPrompt(vm.state.value.advertisingPromptPreview!!.imagePrompt)
            waitOnMain { vm.state.value.advertisingPromptApproved }
        }
        approve()
        vm.createAdvertisingQuote()
        waitOnMain { vm.state.value.advertisingQuote != null }

        vm.editAdvertisingPrompt(vm.state.value.advertisingPromptPreview!!.imagePrompt + " Белый фон.")
        assertFalse(vm.state.value.advertisingPromptApproved)
        // Changing the prompt drops the approval and the quote that was built on it.
        assertNull(vm.state.value.advertisingQuote)
        vm.createAdvertisingQuote()
        vm.confirmAdvertisingQuote()
        // Without an approval, neither the quote nor the confirmation sends anything: the only
        // quote request is still the one made before the edit.
        assertFalse(vm.state.value.advertisingBusy) // neither started a request
        assertEquals(1, posts("/quotes"))
        assertEquals(0, posts("/operations"))

        approve()
        vm.setCreationParam("offer", "−20 %")
        assertFalse(vm.state.value.advertisingPromptApproved)
        // A change to a brief field such as the offer drops the preview as well, not just the
        // approval.
        assertNull(vm.state.value.advertisingPromptPreview)
    }

    @Test
    fun failedSubmitLooksTheOperationUpByTheSameClientId() {
        val vm = signedInModel()
        vm.open(CreationType.IMAGE)
        vm.selectImageModel("openai/gpt-image-1")
        // At 2K, BackendStub charges 0.08 × 1.5 = 0.12 USD per picture with this model.
        vm.setCreationParam("size", "2K")
        vm.updatePrompt("Рыжий кот")
        vm.create()
        waitOnMain { vm.state.value.quote != null }
        // Spend the balance elsewhere, so the server refuses this quote's submission.
        runBlocking {
            repeat(4) {
                val other = client.repo.quote("image_generate", mapOf("prompt" to "Пёс", "model_id" to "openai/gpt-image-1", "size" to "2K"))
                client.repo.submitOperation(other.id, UUID.randomUUID().toString())
            }
        }
        vm.confirmQuote()
        waitOnMain { vm.state.value.errorMessage != null }
        val clientOpId = vm.state.value.pendingClientOpId
        // After the refused POST, the view model asks for the operation by the same client id;
        // BackendStub knows no operation under that id and answers 404.
        assertEquals(listOf("POST /operations", "GET /operations/by-client-id/$clientOpId"), stub.received.takeLast(2))
        // The message shown is the one from the refused submission, not the one from the lookup
        // that followed it.
        assertTrue(vm.state.value.errorMessage!!.startsWith("Сетевая ошибка: Недостаточно средств"))
        assertNull(vm.state.value.quote)
    }

    @Test
    fun worksDropAnAnswerToAnEarlierRequest() {
        runBlocking {
            client.signIn()
            client.repo.synthesize("Альфа", "Kore")
            client.repo.synthesize("Бета", "Kore")
        }
        val vm = signedInModel()
        val looper = shadowOf(Looper.getMainLooper())
        vm.searchWorks("Альфа")
        waitOnMain { !looper.isIdle } // the first answer waits on the main thread…
        vm.searchWorks("Бета")        // …while a newer request makes it stale
        looper.runOneTask()
        // The one task run delivers the answer to the stale "Альфа" search, which must be dropped:
        // the earlier list with both works stays and loading is still on.
        assertEquals(setOf("Альфа", "Бета"), vm.state.value.works.map { it.title }.toSet())
        assertTrue(vm.state.value.worksLoading)
        waitOnMain { !vm.state.value.worksLoading }
        assertEquals(listOf("Бета"), vm.state.value.works.map { it.title })
    }
}
