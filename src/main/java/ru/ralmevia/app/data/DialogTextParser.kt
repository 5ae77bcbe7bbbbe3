/*
 * Recognises a two-speaker dialog written as "Name: words" lines and rewrites it with neutral
 * speaker labels, dropping lines not in that form.
 */
package ru.ralmevia.app.data

import kotlin.text.Regex

internal object DialogTextParser {
    /**
     * A name is 1 to 30 word or Cyrillic characters, followed by a colon and the spoken text.
     */
    private val linePattern = Regex("^([\\w\u0410-\u042f\u0430-\u044f\u0451\u0401]{1,30})\\s*:\\s*(.+)$")

    fun parse(text: String): ParsedDialogText? {
        val lines = text.lineSequence()
            .mapNotNull { raw ->
                val match = linePattern.matchEntire(raw.trim()) ?: return@mapNotNull null
                match.groupValues[1] to match.groupValues[2].trim()
            }
            .filter { (_, line) -> line.isNotBlank() }
            .toList()
        val speakers = lines.map { (speaker, _) -> speaker }.distinctBy { it.lowercase() }
        // Speakers are compared ignoring case, and anything other than exactly two returns null.
        // For example, "Anna: hi", "Boris: yo", "anna: ok" gives Anna and Boris and "Speaker1:
        // hi\nSpeaker2: yo\nSpeaker1: ok".
        if (speakers.size != 2) return null
        val first = speakers[0]
        val second = speakers[1]
        val canonical = lines.joinToString("\n") { (speaker, line) ->
            val mapped = if (speaker.equals(first, ignoreCase = true)) "Speaker1" else "Speaker2"
            "$mapped: $line"
        }
        return ParsedDialogText(first, second, canonical)
    }
}

/**
 * A two-speaker dialog: the speakers as first written, and the text with them renamed to
 * Speaker1 and Speaker2.
 */
data class ParsedDialogText(
    val firstSpeaker: String,
    val secondSpeaker: String,
    val canonicalText: String,
)
