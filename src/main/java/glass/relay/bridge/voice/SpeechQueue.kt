package glass.relay.bridge.voice

/**
 * What is playing, and what is waiting to play.
 */
class SpeechQueue {
    data class Item(
        val text: String,
        val audio: ByteArray? = null,
        val interrupt: Boolean = false,
        /** The language of the text, if known. */
        val language: String? = null,
        val announcement: Boolean = false,
        val cue: Boolean = false,
    ) {
        /** Only announcements are levelled. */
        val needsLevelling: Boolean get() = announcement

        /**
         * Blank text with null or empty audio; offer drops it, even when it is an interrupt.
         */
        val isEmpty: Boolean get() = text.isBlank() && (audio == null || audio.isEmpty())

        /** Compares audio by content, since ByteArray's own equals() is identity. */
        override fun equals(other: Any?): Boolean {
            if (other !is Item) return false
            val aa = audio
            val ab = other.audio
            // Null audio equals only null audio, so null and an empty array differ.
            val sameAudio = if (aa == null || ab == null) aa === ab else aa.contentEquals(ab)
            return sameAudio && text == other.text && interrupt == other.interrupt &&
                language == other.language && announcement == other.announcement && cue == other.cue
        }

        /**
         * Uses the audio's content hash so equal items hash alike.
         */
        override fun hashCode(): Int =
            listOf(text, audio?.contentHashCode(), interrupt, language, announcement, cue).hashCode()
    }

    private var current: Item? = null
    private val waiting = ArrayDeque<Item>()

    /** Whether the item now playing began with nothing playing before it. */
    var startedFromSilence: Boolean = false
        private set

    val isPlaying: Boolean get() = current != null
    val waitingCount: Int get() = waiting.size

    /**
     * Returns the item to start playing now, or null. An interrupt replaces whatever is playing
     * and drops everything waiting; anything else waits its turn.
     */
    fun offer(item: Item): Item? {
        if (item.isEmpty) return null
        if (item.interrupt) {
            // An interrupt over nothing playing still counts as starting from silence.
            startedFromSilence = current == null
            waiting.clear()
            current = item
            return item
        }
        if (current == null) {
            startedFromSilence = true
            current = item
            return item
        }
        waiting.addLast(item)
        return null
    }

    /** The current item finished — the next waiting one, if any, becomes current. */
    fun finished(): Item? {
        current = waiting.removeFirstOrNull()
        // A queued follow-on never counts as starting from silence.
        startedFromSilence = false
        return current
    }

    /** Drops the current item and everything waiting. */
    fun stopAll() {
        // startedFromSilence keeps its last value; the next offer sets it.
        waiting.clear()
        current = null
    }
}
