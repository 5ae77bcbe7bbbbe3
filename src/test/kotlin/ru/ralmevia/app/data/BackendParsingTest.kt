/*
 * Pins how the response parsers read operation and TTS job JSON, which may or may not be wrapped
 * in "data", and how DialogTextParser checks and renames dialog lines. Each case lists the
 * expected fields in order and compares them in one assertion.
 */
package ru.ralmevia.app.data

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BackendParsingTest {
    private fun json(text: String) = JSONObject(text)

    @Test
    fun operationResponseReadsWrappedOrFlatJobs() {
        // Checks that "data" is unwrapped, that job_id wins over id ("7", not "x") and that state
        // "done" wins over status "queued" and becomes "completed".
        val image = parseOperationResponse(json("""{"data":{"job_id":"7","id":"x","state":"done","status":"queued",
            "kind":"image_generate","progress":100,"cost_usd":0.04,"result_url":"r","audio_url":"a"}}"""), "operation")
        assertEquals(listOf("7", "completed", "image_generate", "Изображение", "image/*", "r"),
            listOf(image.id, image.status, image.kind, image.title, image.resultMimeType, image.resultUrl))
        assertEquals(0.04, image.cost!!, 0.0)

        // Flat JSON: is_dialog turns kind "tts" into "tts_dialog", a missing status reads as
        // "queued" and a null cost stays null.
        val dialog = parseOperationResponse(json("""{"id":"8","kind":"tts","is_dialog":true,"audio_url":"a","cost_usd":null}"""), "operation")
        assertEquals(listOf("tts_dialog", "queued", "Создаётся диалог", "audio/wav", "a"),
            listOf(dialog.kind, dialog.status, dialog.title, dialog.resultMimeType, dialog.resultUrl))
        assertNull(dialog.cost)

        // With no kind in the JSON, the second argument is used as the kind.
        val advertising = parseOperationResponse(json("""{"id":"9","status":"running"}"""), "advertising_image")
        assertEquals(listOf("advertising_image", "Рекламная картинка", "image/*"),
            listOf(advertising.kind, advertising.title, advertising.resultMimeType))
        assertNull(advertising.resultUrl)

        // A response without any id is rejected.
        assertThrows(IllegalArgumentException::class.java) { parseOperationResponse(json("""{"status":"queued"}"""), "operation") }
    }

    @Test
    fun ttsJobResponsePrefersAudioUrlAndDefaultsProgressByStatus() {
        val done = parseTtsJobResponse(json("""{"data":{"job_id":"5","status":"done","audio_url":"a","result_url":"r"}}"""), dialog = true)
        assertEquals(listOf("5", "tts_dialog", "completed", 100, "a", "audio/*"),
            listOf(done.id, done.kind, done.status, done.progress, done.resultUrl, done.resultMimeType))

        // state wins over status here too, and running without a progress field gives 0.
        val running = parseTtsJobResponse(json("""{"id":"6","state":"running","status":"queued"}"""), dialog = false)
        assertEquals(listOf("tts_single", "running", 0), listOf(running.kind, running.status, running.progress))
        assertNull(running.resultUrl)
        assertNull(running.resultMimeType)

        assertThrows(IllegalArgumentException::class.java) { parseTtsJobResponse(json("""{"status":"done"}"""), dialog = false) }
    }

    @Test
    fun dialogTextNeedsExactlyTwoSpeakersAndIsRenamedToSpeaker1And2() {
        // Names are trimmed and compared without case, and the first spelling is kept ("  боб "
        // reads as "боб"). A line with no colon is dropped, and so is "Боб:" with an empty reply.
        // Speakers are renamed Speaker1 and Speaker2 in the order they first appear.
        val parsed = DialogTextParser.parse("Аня: привет\n  боб : hi\nшум без реплики\nАНЯ: пока\nБоб:   ")!!
        assertEquals("Аня", parsed.firstSpeaker)
        assertEquals("боб", parsed.secondSpeaker)
        assertEquals("Speaker1: привет\nSpeaker2: hi\nSpeaker1: пока", parsed.canonicalText)

        // "Аня" and "аня" are one speaker, so there is only one participant and the result is
        // null.
        assertNull(DialogTextParser.parse("Аня: привет\nаня: ещё раз"))
        // A third speaker also gives null.
        assertNull(DialogTextParser.parse("Аня: привет\nБоб: hi\nВера: здравствуйте"))
    }
}
