package glass.relay.bridge.conversation

import glass.relay.bridge.link.RelayEnvelope
import java.util.Base64

/**
 * A `speak` frame, decoded into something you can reason about before it is spoken.
 */
data class SpokenLine(
    val text: String,
    val audio: ByteArray? = null,
    val interrupt: Boolean = false,
    val streaming: Boolean = false,
    val language: String? = null,
    /** Something that happened, said rather than asked. */
    val announcement: Boolean = false,
) {
    /** Only a non-streamed line is spoken here. */
    val isSpokenHere: Boolean get() = !streaming

    /** Announcements are levelled against what is already playing. */
    val needsLevelling: Boolean get() = announcement

    /**
     * Overridden because a data class compares ByteArray by identity; here two lines with the same
     * audio bytes are equal.
     */
    override fun equals(other: Any?): Boolean {
        if (other !is SpokenLine) return false
        val audioEqual =
            if (audio != null && other.audio != null) {
                audio.contentEquals(other.audio)
            } else {
                audio == null && other.audio == null
            }
        return audioEqual &&
            text == other.text &&
            interrupt == other.interrupt &&
            streaming == other.streaming &&
            language == other.language &&
            announcement == other.announcement
    }

    /**
     * Uses the content hash so it agrees with equals on audio.
     */
    override fun hashCode(): Int =
        listOf(text, audio?.contentHashCode(), interrupt, streaming, language, announcement).hashCode()

    /**
     * Prints the bytes rather than the array's identity; null audio prints as null.
     */
    override fun toString(): String =
        "SpokenLine(text=$text, audio=${audio.contentToString()}, interrupt=$interrupt" +
            ", streaming=$streaming, language=$language, announcement=$announcement)"

    /**
     * With 4 slices at arrival, 4 now and 3000 ms elapsed, the handset takes over; at 2999 ms, or
     * after any new slice, it does not.
     */
    companion object {
        /** How long a streamed line is given before the handset takes over. */
        const val STREAMED_GRACE_MS = 3_000L

        /**
         * Read one `speak` payload into a line.
         *
         * Null for any other envelope type, a missing payload, or empty text.
         */
        fun decode(envelope: RelayEnvelope): SpokenLine? {
            if (envelope.type != "speak") return null
            val payload = envelope.payloadObject() ?: return null

            // Trimmed first, so whitespace-only text counts as empty and the frame is dropped.
            val text = (payload.opt("text") as? String)?.trim().orEmpty()
            if (text.isEmpty()) return null

            // Malformed base64 is treated as no audio.
            val audio =
                (payload.opt("audio") as? String)
                    ?.takeIf { it.isNotEmpty() }
                    ?.let {
                        try {
                            Base64.getDecoder().decode(it)
                        } catch (_: IllegalArgumentException) {
                            null
                        }
                    }

            // Missing or non-boolean flags read as false, and an empty language reads as null.
            return SpokenLine(
                text = text,
                audio = audio,
                interrupt = payload.opt("interrupt") as? Boolean ?: false,
                streaming = payload.opt("streaming") as? Boolean ?: false,
                language = (payload.opt("language") as? String)?.takeIf { it.isNotEmpty() },
                announcement = payload.opt("announcement") as? Boolean ?: false,
            )
        }

        /**
         * Whether the handset should speak instead: no new slices have arrived and the
         * grace period has passed.
         */
        fun shouldFallBackToHandset(
            slicesAtArrival: Int,
            slicesNow: Int,
            elapsedMs: Long,
        ): Boolean = slicesNow <= slicesAtArrival && elapsedMs >= STREAMED_GRACE_MS
    }
}
