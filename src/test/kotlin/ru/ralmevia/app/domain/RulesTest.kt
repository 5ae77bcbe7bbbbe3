/*
 * Checks that Rules.quoteValid accepts a quote only if it has a non-blank quote_id and an
 * expires_at that is still ahead: a blank id, a past expiry or no expiry each make it invalid.
 */
package ru.ralmevia.app.domain

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import ru.ralmevia.app.model.obj

@RunWith(RobolectricTestRunner::class)
class RulesTest {
    @Test
    fun quoteIsValidOnlyWithAnIdAndAnExpiryAhead() {
        val ahead = System.currentTimeMillis() + 60_000
        val quotes = listOf(
            obj("quote_id" to "q1", "expires_at" to ahead),
            obj("quote_id" to " ", "expires_at" to ahead),
            obj("quote_id" to "q1", "expires_at" to System.currentTimeMillis() - 1),
            obj("quote_id" to "q1"),
        )
        assertEquals(listOf(true, false, false, false), quotes.map(Rules::quoteValid))
    }
}
