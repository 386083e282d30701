package glass.relay.bridge.voice

import org.json.JSONObject

/**
 * How a streamed answer was actually heard: the slices, the air time, the gaps, and the
 * route at the time. No audio, never a transcript.
 */
data class PlaybackReport(
    val answer: String,
    val slices: Int,
    val speechMs: Int,
    val gaps: Int,
    val doneMs: Long?,
    /** Route when the first slice began playing. */
    val route: PlaybackRoute,
    /** Route when the answer finished or was cut. */
    val routeAtEnd: PlaybackRoute,
    /** Set only for a cut-off: how long the answer was on air. */
    val interruptedMs: Long? = null,
) {
    /**
     * source, slices and both routes are always sent; every other key is optional.
     */
    fun payload(): JSONObject {
        val body = JSONObject()
            .put("source", SOURCE)
            .put("slices", slices)
            .put("route", route.wire)
            .put("route_at_end", routeAtEnd.wire)
        // Null or zero durations, zero counts and an empty answer id are left out, so readers see
        // a missing key rather than a 0 or "".
        if (doneMs != null && doneMs > 0) body.put("done_ms", doneMs)
        if (speechMs > 0) body.put("speech_ms", speechMs)
        if (gaps > 0) body.put("gaps", gaps)
        if (answer.isNotEmpty()) body.put("answer", answer)
        return body
    }

    companion object {
        const val SOURCE = "streamed"
    }
}
