/*
 * Pages through the history and filters it with the repository against BackendStub, which lists a
 * user's operations newest first, filters by kind group, search text and favourite flag, and pages
 * by offset and limit.
 */
package ru.ralmevia.app.data

import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import ru.ralmevia.app.StandInClient
import ru.ralmevia.app.model.WorksFilter
import ru.ralmevia.stub.BackendStub

@RunWith(RobolectricTestRunner::class)
class HistoryPageTest {
    private val stub = BackendStub.start()

    @After
    fun close() = stub.close()

    @Test
    fun historyPagesByOffsetAndFiltersByKindSearchAndFavorites() = runBlocking {
        val client = StandInClient(stub).apply { signIn() }
        val repo = client.repo
        // 40 single-voice works, one dialog and one image make 42 operations.
        repeat(40) { repo.synthesize("Реплика $it", "Kore") }
        repo.synthesize("Speaker1: да\nSpeaker2: нет", "Kore", dialog = true, voice2 = "Puck")
        val quote = repo.quote("image_generate", mapOf("prompt" to "Рыжий кот", "model_id" to "google/gemini-2.5-flash-image"))
        val image = repo.submitOperation(quote.id, "client-op-1")
        repo.toggleFavorite(image.id)

        val first = repo.historyPage(WorksFilter.ALL, 0, null)
        // Offset 40 skips the 40 newest, leaving the two oldest notes, newest first: "Реплика 1",
        // then "Реплика 0".
        val second = repo.historyPage(WorksFilter.ALL, 40, null)
        assertEquals(42 to 40, first.total to first.items.size)
        assertEquals(listOf("Реплика 1", "Реплика 0"), second.items.map { it.title })
        // 42 distinct ids across both pages means the pages neither overlap nor leave anything
        // out.
        assertEquals(42, (first.items + second.items).map { it.id }.toSet().size)

        val voice = repo.historyPage(WorksFilter.VOICE, 0, null)
        // 41 = 40 single-voice works plus the dialog; the dialog is the newest voice item.
        assertEquals(41, voice.total)
        assertTrue(voice.items.first().isDialog)

        // BackendStub trims and lowercases the search, so " рыжий " finds "Рыжий кот".
        val found = repo.historyPage(WorksFilter.IMAGE, 0, " рыжий ")
        assertEquals(listOf(image.id), found.items.map { it.id })

        val favorites = repo.historyPage(WorksFilter.FAVORITES, 0, null)
        assertEquals(listOf(image.id to true), favorites.items.map { it.id to it.favorite })
        // The favourites filter sends only favorites_only=true, with no kind or search parameter.
        assertEquals("GET /history?limit=40&offset=0&favorites_only=true", stub.received.last())
    }
}
