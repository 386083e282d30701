package glass.relay.bridge.voice

/**
 * A person's transcribed words: either still live or final.
 */
sealed class PersonWords {
    abstract val text: String
    /**
     * Every non-Live subclass, such as Final, reads as not live.
     */
    val isLive get() = this is Live

    data class Live(override val text: String) : PersonWords()
    data class Final(override val text: String) : PersonWords()
}
