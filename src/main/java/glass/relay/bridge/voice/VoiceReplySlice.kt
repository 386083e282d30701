package glass.relay.bridge.voice

import glass.relay.bridge.link.RelayEnvelope
import java.util.Base64
import org.json.JSONObject

/** One piece of a spoken reply from the bridge. */
class VoiceReplySlice(
    val seq: Long = 0,
    /** How the bytes are encoded. Only [playable] codecs reach the engine. */
    val codec: String = "",

    /** Samples per second; 0 means the default. */
    val rate: Int = 0,
    val data: ByteArray = ByteArray(0),

    /** The reply is done. It may still carry the closing bytes. */
    val isFinal: Boolean = false,

    /** The reply this is a piece of — what barge-in names and what the log keys on. */
    val answer: String = "",

    /** A re-read of an answer asked for again. */
    val isReplay: Boolean = false,

    /** Where the sound should play. */
    val route: VoiceRoute = VoiceRoute.Ear,
) {
    /** The rate to play at, falling back to 24 kHz. */
    val playbackRate: Int get() = if (rate > 0) rate else 24000

    /** Whether this phone can play it. */
    val playable: Boolean get() = codec.isEmpty() || codec == "pcm16"

    /** How long saying it takes — what the ear is held for. */
    val speechMs: Int
        get() =
            if (!playable || playbackRate <= 0) {
                // Unplayable slices hold the ear for nothing. Otherwise bytes are halved into
                // 16-bit samples, so 48000 bytes at 24000 Hz is 1000 ms, and an odd byte is
                // dropped.
                0
            } else {
                ((data.size / 2L) * 1000L / playbackRate).toInt()
            }

    companion object {
        /**
         * Decode a `voice.reply`; null for any other type or if the data is not valid base64.
         */
        fun decode(envelope: RelayEnvelope): VoiceReplySlice? {
            if (envelope.type != "voice.reply") return null
            // A missing payload reads as empty, giving a slice with no data.
            val p = envelope.payloadObject() ?: JSONObject()
            val text = p.stringOr("data")
            // Absent data is not an error, since a closing slice may carry none.
            val bytes = if (text.isEmpty()) {
                ByteArray(0)
            } else {
                try {
                    Base64.getDecoder().decode(text)
                } catch (_: IllegalArgumentException) {
                    // Bad base64 drops the whole slice rather than playing part of it.
                    return null
                }
            }
            return VoiceReplySlice(
                seq = p.longOr("seq"),
                codec = p.stringOr("codec"),
                rate = p.intOr("rate"),
                data = bytes,
                isFinal = p.boolOrNull("final") ?: false,
                answer = p.stringOr("answer"),
                isReplay = p.boolOrNull("replay") ?: false,
                route = VoiceRoute.of(p.optString("route", "")),
            )
        }
    }
}
