package ru.ralmevia.app.domain

import org.json.JSONObject

/**
 * Client-side rules of the operation flow: the PKCE pair for login, the quote kinds this app
 * asks prices for, and the validity of a stored quote.
 */
object Rules {
    /** Kinds produced by backendKind and priced by DemoRepository.quote. */
    val kinds: Set<String> = setOf(
        "image_generate", "image_edit", "advertising_image", "studio_batch",
        "music_generate", "music_extend", "music_cover",
        "tts_single", "tts_dialog", "chat_turn", "voice_create",
    )

    fun verifier(): String {
        // 32 random bytes give 256 bits. Base64url without padding turns them into 43 characters,
        // all from the URL-safe alphabet. That is the shortest verifier length PKCE allows (43 to
        // 128).
        val bytes = ByteArray(32) // 256 бит энтропии
        java.security.SecureRandom().nextBytes(bytes)
        return java.util.Base64.getUrlEncoder()
            .withoutPadding()
            .encodeToString(bytes)
    }

    /**
     * This is the S256 challenge: base64url(SHA-256(verifier)), without padding. The 32-byte
     * digest always encodes to 43 characters. The verifier is pure Base64url text, so its UTF-8
     * bytes are the same as its ASCII bytes.
     */
    fun challenge(verifier: String): String {
        val digest = java.security.MessageDigest.getInstance("SHA-256")
            .digest(verifier.toByteArray(Charsets.UTF_8))
        return java.util.Base64.getUrlEncoder()
            .withoutPadding()
            .encodeToString(digest)
    }

    /** A quote can be submitted while it has a quote_id and its expires_at (epoch ms) lies ahead. */
    fun quoteValid(quote: JSONObject): Boolean =
        quote.optString("quote_id").isNotBlank() && quote.optLong("expires_at") > System.currentTimeMillis()
}
