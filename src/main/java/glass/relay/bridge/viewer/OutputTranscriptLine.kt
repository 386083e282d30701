package glass.relay.bridge.viewer

import glass.relay.bridge.work.WorkJson
import glass.relay.bridge.work.WorkJsonMismatch

/** One transcript cue: start in seconds, an optional end, and the text. */
data class OutputTranscriptLine(
    val at: Double,
    val end: Double?,
    val text: String,
) {
    companion object {
        internal fun read(j: WorkJson) = OutputTranscriptLine(
            at = j.double("") ?: throw WorkJsonMismatch(),
            end = j.double("end"),
            text = j.required("text"),
        )

        /** The cue showing at [at]: the last cue that has started by then, or null before the
         *  first cue. */
        fun current(lines: List<OutputTranscriptLine>, at: Double): OutputTranscriptLine? {
            // Small tolerance so a cue counts as started when the playhead sits just before its start.
            val slop = 0.05
            return lines.lastOrNull { it.at <= at + slop }
        }
    }
}
