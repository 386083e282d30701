package glass.relay.bridge.voice

import org.json.JSONObject

/**
 * The `utterance` frames for words the phone's own recogniser heard: partial ones while the wearer
 * speaks, and the final one that the box answers.
 */
object HandsetUtterance {

    /** A line still being spoken; the box shows it, but does not answer it. */
    fun partial(text: String, atMs: Long): JSONObject =
        JSONObject()
            .put("text", text)
            .put("final", false)
            .put("at", atMs)

    /**
     * The finished line with the recogniser's confidence, or null when nothing was said: a blank
     * line is never sent.
     */
    fun final_(text: String, atMs: Long, confidence: Float): JSONObject? {
        val said = text.trim()
        if (said.isEmpty()) return null
        return JSONObject()
            .put("text", said)
            .put("final", true)
            .put("at", atMs)
            .put("confidence", confidence.coerceIn(0f, 1f).toDouble())
    }
}
