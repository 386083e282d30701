package glass.relay.bridge.voice

/**
 * One spoken turn, measured from its chunk levels: carried time covers every chunk, spoken time
 * only the chunks loud enough to count as speech.
 */
class SpeechSpan(
    /** The level at or above which a chunk counts as speech. */
    val threshold: Float = ENDPOINT_THRESHOLD,
) {
    private var firstChunkMs: Long? = null
    private var lastChunkMs: Long? = null
    private var firstLoudMs: Long? = null
    private var lastLoudMs: Long? = null

    /**
     * The threshold compares raw levels, not decibels; a chunk at exactly the threshold counts as
     * speech.
     */
    fun note(rms: Float, atMs: Long) {
        if (firstChunkMs == null) firstChunkMs = atMs
        lastChunkMs = atMs
        // Quiet chunks still extend carried time but never spoken time.
        if (rms < threshold) return
        if (firstLoudMs == null) firstLoudMs = atMs
        lastLoudMs = atMs
    }

    /** First to last chunk, loud or not. */
    val carriedMs: Long? get() {
        val first = firstChunkMs ?: return null
        val last = lastChunkMs ?: return null
        // Clamped so out-of-order timestamps give zero rather than a negative span.
        return maxOf(0L, last - first)
    }

    /** First to last loud chunk. */
    val spokeMs: Long? get() {
        val first = firstLoudMs ?: return null
        val last = lastLoudMs ?: return null
        return maxOf(0L, last - first)
    }

    /** From the last loud chunk to the end of the turn. */
    fun tailMs(endedAtMs: Long): Long? {
        val last = lastLoudMs ?: return null
        // An end earlier than the last loud chunk gives zero.
        return maxOf(0L, endedAtMs - last)
    }

    /** Whether any chunk reached the threshold. */
    val heardSpeech: Boolean get() = lastLoudMs != null

    /** The known spans as a log suffix of name=value pairs led by a space; empty when none is known. */
    fun line(endedAtMs: Long): String {
        val parts = buildList {
            carriedMs?.let { add("carried=$it") }
            spokeMs?.let { add("spoke=$it") }
            tailMs(endedAtMs)?.let { add("tail=$it") }
        }
        // For example " carried=1200 spoke=800 tail=300"; tail appears only if speech was heard.
        return if (parts.isEmpty()) "" else " " + parts.joinToString(" ")
    }

    companion object {
        /** Loud enough to count as a voice. */
        const val ENDPOINT_THRESHOLD = 0.019f
    }
}
