package glass.relay.bridge.voice

import java.util.Base64

import org.json.JSONObject

/**
 * Builds the "voice.chunk" payloads for one turn: a monotonic seq per turn and the pcm16 codec.
 */
class VoiceUplink {
    /** The last seq handed out this turn. Guarded by `this`. */
    private var seq = 0L

    /** How many frames this turn has carried. Read under the same lock. */
    val sent: Long get() = synchronized(this) { seq }

    /** Called when a new turn begins. */
    fun reset() { synchronized(this) { seq = 0L } }

    /** Payload for one captured chunk, or null for an empty or unknown-codec chunk (dropped). */
    fun payload(chunk: MicChunk, rate: Int): JSONObject? {
        if (chunk.data.isEmpty()) return null
        // Only pcm16 chunks cross the wire. Drop an unknown codec BEFORE taking a seq so the
        // counter stays dense.
        if (chunk.codec != "pcm16") return null
        // The counter is taken only after both drops, and starts at 1 after reset.
        val s = synchronized(this) { ++seq }
        return JSONObject()
            .put("seq", s)
            .put("codec", "pcm16")
            .put("rate", if (chunk.sampleRate > 0) chunk.sampleRate else rate)
            .put("data", Base64.getEncoder().encodeToString(chunk.data))
    }

    /**
     * The closing frame for this turn: a final pcm16 frame that ends the seq space, with the spoken
     * and endpoint durations when known.
     */
    fun endOfTurn(spokeMs: Int?, endpointMs: Int?): JSONObject {
        // The end frame takes the next seq: after three chunks it carries 4, and sent becomes 4.
        // It has no data field.
        val s = synchronized(this) { ++seq }
        return JSONObject()
            .put("seq", s)
            .put("codec", "pcm16")
            .put("final", true)
            .apply {
                // Unknown durations are left out, not written as null.
                spokeMs?.let { put("spoke_ms", it) }
                endpointMs?.let { put("endpoint_ms", it) }
            }
    }
}
