package glass.relay.bridge.conversation

import glass.relay.bridge.link.RelayEnvelope
import org.json.JSONObject

/**
 * A `said` frame: one display line for the conversation log.
 */
data class SaidLine(
    val role: String, val text: String, val final: Boolean, val at: Long = 0,
    val photo: Boolean = false,
    val target: String = "", val job: String = "",
    /** Which turn this line belongs to, when the frame says. */
    val seq: Long? = null,
    /** The photo itself, when the line carries one. */
    val picture: SaidPhoto? = null,
) {
    companion object {
        fun decode(envelope: RelayEnvelope): SaidLine? {
            // Any envelope of another type yields null before its payload is read.
            if (envelope.type != "said") return null
            val o = envelope.payloadObject() ?: return null
            // A photo line may have empty text; anything else needs its text.
            val photo = o.opt("photo") is JSONObject
            return SaidLine(
                role = o.opt("role") as? String ?: return null,
                text = o.opt("text") as? String ?: if (photo) "" else return null,
                // A line without a `final` field counts as final.
                final = o.opt("final") as? Boolean ?: true,
                at = envelope.atMs,
                photo = photo,
                target = o.opt("target") as? String ?: "",
                job = o.opt("job") as? String ?: "",
                // Optional: a line may carry no seq.
                seq = wholeNumber(o.opt("seq")),
                picture = SaidPhoto.decode(o.opt("photo")),
            )
        }
    }
}
