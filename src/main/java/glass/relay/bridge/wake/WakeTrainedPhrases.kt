package glass.relay.bridge.wake

import java.util.Locale

/**
 * The wake phrases that have trained models, and matching of transcripts against them.
 */
object WakeTrainedPhrases {

    val HEY_JARVIS: WakeTrainedPhrase = WakeTrainedPhrase(
        id = "hey_jarvis_v0.1",
        spoken = "Hey Jarvis",
        threshold = 0.35f,
        accepts = setOf("hey jarvis"),
    )

    val HEY_RELAY: WakeTrainedPhrase = WakeTrainedPhrase(
        id = "hey_relay_v3",
        spoken = "Hey Relay",
        threshold = 0.35f,
        accepts = setOf("hey relay"),
    )

    val HEY_ANDY: WakeTrainedPhrase = WakeTrainedPhrase(
        id = "hey_andy_v1",
        spoken = "Hey Andy",
        threshold = 0.99f,
        accepts = setOf("hey andy"),
    )

    val ALL: List<WakeTrainedPhrase> = listOf(HEY_JARVIS, HEY_RELAY, HEY_ANDY)

    /**
     * The phrase for a transcript, or null if it does not match any trained phrase.
     * The transcript is normalised first, so case and punctuation do not matter.
     */
    fun match(spoken: String?): WakeTrainedPhrase? {
        val norm = normalise(spoken) ?: return null
        // The first match wins, so the order of ALL decides between phrases that accept the same
        // transcript.
        return ALL.firstOrNull { norm in it.accepts }
    }

    /**
     * Lowercase, with every non-letter/digit turned into a word break, single-spaced -- or null
     * if nothing speakable remains.
     */
    fun normalise(spoken: String?): String? {
        // Locale.ROOT keeps lowercasing independent of the device language. Each non-letter/digit
        // becomes a space, so "Hey, Jarvis!" becomes "hey  jarvis " here.
        val clean = spoken?.lowercase(Locale.ROOT)?.map { if (it.isLetterOrDigit()) it else ' ' }?.joinToString("") ?: return null
        // Dropping empty pieces collapses runs of spaces, giving "hey jarvis". Input that was all
        // punctuation, like "?!", yields null.
        return clean.split(' ').filter { it.isNotEmpty() }.joinToString(" ").takeIf { it.isNotEmpty() }
    }
}
