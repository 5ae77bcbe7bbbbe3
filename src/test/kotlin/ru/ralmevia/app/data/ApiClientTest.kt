/*
 * Checks ApiClient against BackendStub: recovering from a rejected access token by refreshing,
 * clearing the vault when the refresh is refused, and turning an error body into ApiException.
 * staleSession signs in and then replaces the stored access token, so the next call is answered
 * with 401.
 */
package ru.ralmevia.app.data

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import ru.ralmevia.app.StandInClient
import ru.ralmevia.app.model.ApiException
import ru.ralmevia.app.model.obj
import ru.ralmevia.stub.BackendStub

@RunWith(RobolectricTestRunner::class)
class ApiClientTest {
    private val stub = BackendStub.start()
    private val client = StandInClient(stub)

    @After
    fun close() = stub.close()

    /** Signs in, then makes the stored access token one the server no longer knows. */
    private fun staleSession(refreshToken: String? = null) {
        client.signIn()
        client.vault.edit {
            // BackendStub issues only "at-" plus a random UUID, so this token is unknown and every
            // call made with it gets 401 UNAUTHENTICATED.
            val session = it.getJSONObject("session").put("access_token", "at-stale")
            // A refresh token that BackendStub never issued makes it refuse the refresh with
            // INVALID_REFRESH_TOKEN.
            refreshToken?.let { token -> session.put("refresh_token", token) }
        }
    }

    private fun failure(block: suspend () -> Unit) =
        runCatching { runBlocking { block() } }.exceptionOrNull() as ApiException

    @Test
    fun concurrentCallsWithAStaleTokenShareOneRefreshAndSucceed() {
        staleSession()
        // The stand-in answers under its own monitor: holding it keeps both calls waiting until
        // both have been sent with the stale token, so both get a 401.
        val calls = synchronized(stub) {
            val started = List(2) { CoroutineScope(Dispatchers.IO).async { client.api.call("GET", "me/balance") } }
            val deadline = System.currentTimeMillis() + 10_000
            // Waits up to 10 seconds, checking every 5 ms, until both stale requests have been
            // recorded.
            while (stub.received.count { it == "GET /me/balance" } < 2) {
                check(System.currentTimeMillis() < deadline); Thread.sleep(5)
            }
            started
        }
        val balances = runBlocking { calls.awaitAll() }.map { it.getDouble("balance_usd") }
        assertEquals(listOf(0.5, 0.5), balances)
        // BackendStub deletes a refresh token once it is used, so a second refresh with the same
        // token would fail. One refresh means the second call waited for and reused the first
        // call's new tokens.
        assertEquals(1, stub.received.count { it == "POST /auth/refresh" })
        // Four requests: the two stale ones plus one retry each.
        assertEquals(4, stub.received.count { it == "GET /me/balance" })
    }

    @Test
    fun refusedRefreshClearsTheVault() {
        staleSession(refreshToken = "rt-unknown")
        val e = failure { client.api.call("GET", "me") }
        assertEquals(401, e.status)
        assertEquals("INVALID_REFRESH_TOKEN", e.code)
        assertFalse(client.vault.read().has("session"))
    }

    @Test
    fun errorBodyBecomesApiExceptionWithStatusCodeAndMessage() {
        client.signIn()
        // BackendStub trims the subject, so " " counts as empty and gets 400 EMPTY_SUBJECT.
        val e = failure { client.api.call("POST", "support/tickets", obj("subject" to " ", "text" to "Вопрос")) }
        assertEquals(400, e.status)
        assertEquals("EMPTY_SUBJECT", e.code)
        assertEquals("Укажите тему обращения.", e.message)
        // Unlike a refused refresh, an ordinary 400 keeps the session.
        assertTrue(client.vault.read().has("session"))
    }
}
