package glass.relay.bridge.capture

/**
 * The rules for reading the platform recogniser: which partial result stands for the turn, when a
 * partial is worth passing on, and what an error code means.
 */
object RecognitionPolicy {

    /** SpeechRecognizer.ERROR_SPEECH_TIMEOUT: nobody spoke. */
    private const val SPEECH_TIMEOUT = 6

    /** SpeechRecognizer.ERROR_NO_MATCH: something was heard, but no words in it. */
    private const val NO_MATCH = 7

    /**
     * The partial that says the most, trimmed; the later one on a tie, since the recogniser
     * revises as it goes. Empty when there is none.
     */
    fun best(partials: List<String>): String {
        var best = ""
        for (partial in partials) {
            val text = partial.trim()
            if (text.isNotEmpty() && text.length >= best.length) best = text
        }
        return best
    }

    /** Whether [text] is new: not blank and not the text passed on last. */
    fun shouldEmit(last: String, text: String): Boolean = text.isNotBlank() && text != last

    /**
     * An error code as an outcome. Silence and speech without words are a turn with nothing
     * heard, and the caller listens again; every other code means the recogniser is unavailable.
     */
    fun fromAndroidError(error: Int): Outcome = when (error) {
        SPEECH_TIMEOUT, NO_MATCH -> Outcome.Heard("")
        else -> Outcome.Unavailable(reason(error))
    }

    private fun reason(error: Int): String = when (error) {
        1 -> "network timeout"
        2 -> "network"
        3 -> "audio"
        4 -> "server"
        5 -> "client"
        8 -> "recogniser busy"
        9 -> "no permission"
        10 -> "too many requests"
        11 -> "server disconnected"
        12 -> "language not supported"
        13 -> "language unavailable"
        else -> "error $error"
    }
}
