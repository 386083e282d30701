package glass.relay.bridge.jobs

/**
 * One recent spoken line of a running job's conversation.
 *
 * [id] derives from role + text prefix so lines can be keyed without the list needing to carry a
 * synthetic index.
 */
data class TranscriptLine(val role: String, val text: String) {
    /**
     * Two lines with the same role and the same first 64 characters share an id.
     */
    val id: String get() = "$role·${text.take(64)}"
}
