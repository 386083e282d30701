package glass.relay.bridge.meet

import java.util.Locale

import org.json.JSONObject

/** One thing Relay can offer the guest. */
data class MeetOffer(
    val id: String,
    val kind: Kind,
    val title: String = "",
    val why: String = "",
    /** The [MeetProposal] carried by a `connect` offer. */
    val proposal: MeetProposal? = null,
    val done: Boolean = false,
) {
    /** The wire's "kind". Unknown kinds are dropped. */
    enum class Kind(val wire: String) {
        CONNECT("connect"),
        FILE("file"),
        PHOTO("photo"),
        CAMERA("camera"),
        TALK("talk"),
        GLASSES("glasses"),
        CONTACTS("contacts");

        /**
         * Lowercasing under Locale.ROOT keeps matching independent of the device language.
         */
        companion object {
            /** The kind for this wire string (case-insensitive), or null. */
            fun of(raw: String?): Kind? =
                entries.firstOrNull { it.wire == raw?.lowercase(Locale.ROOT) }
        }
    }

    companion object {
        /**
         * One offer from its wire shape, or null when it is unactionable: no
         * known kind, or a `connect` offer whose proposal will not decode.
         */
        fun decode(raw: JSONObject?): MeetOffer? {
            if (raw == null) return null
            // A kind that is missing, not a string, or not listed drops the whole offer.
            val kind = Kind.of(raw.opt("kind") as? String) ?: return null
            val proposal = raw.optJSONObject("proposal")?.let { MeetProposal.decode(it) }
            // Only connect requires a proposal; other kinds keep one if it decodes.
            if (kind == Kind.CONNECT && proposal == null) return null
            // Without an id, the kind's wire name is used, so two id-less offers of one kind share
            // an id. A non-boolean "done" reads as false.
            return MeetOffer(
                id = raw.text("id") ?: kind.wire,
                kind = kind,
                title = raw.text("title") ?: "",
                why = raw.text("why") ?: "",
                proposal = proposal,
                done = raw.opt("done") as? Boolean ?: false,
            )
        }
    }
}
