package glass.relay.bridge.push

import org.json.JSONObject

/**
 * The phone's end of push: shipping the Firebase token to the host over the link.
 */
object FcmPush {
    const val KIND = "fcm"

    /** Frame kind carrying the token for work delivery, or empty to withdraw it. */
    const val KIND_WORK = "fcm_work"

    /**
     * Normalise a token before it crosses the link, or return null for nothing worth sending:
     * empty, longer than 4096 chars, or holding anything but ASCII letters and digits plus
     * `: - _`.
     */
    fun normalised(raw: String?): String? {
        val token = raw?.trim().orEmpty()
        // The length limit applies after trimming.
        if (token.isEmpty() || token.length > 4096) return null
        // isLetterOrDigit also accepts non-ASCII letters, so the code check rejects them: "é"
        // fails.
        if (token.any { (!it.isLetterOrDigit() || it.code >= 0x80) && it != ':' && it != '-' && it != '_' }) {
            return null
        }
        return token
    }

    /** What crosses the link, named once for the send and the retry alike. */
    fun payload(kind: String, token: String): JSONObject =
        JSONObject().put("kind", kind).put("token", token)

    /** One message for the host: a frame kind and its token. */
    data class Frame(val kind: String, val token: String) {
        val payload: JSONObject
            get() = payload(kind, token)
    }

    /**
     * The messaging service's end of it: a token goes to the host once per link, and again
     * only when it changes.
     */
    class Courier {
        /** The last valid token seen. */
        var token: String? = null
            private set
        private var sent: String? = null
        private var sentWork: String? = null

        /** Whether the token is also filed for work delivery. */
        var showing: Boolean = false
            private set

        /** Take a token the transport has just caught. Returned rather than sent, so that what
         *  crosses the link stays written down in one file. */
        fun received(raw: String?, linkOpen: Boolean): List<Frame> {
            // An invalid token leaves the stored one in place and sends nothing.
            val fresh = normalised(raw) ?: return emptyList()
            // Kept even while the link is down, so linkOpened() can send it later.
            token = fresh
            // A token already sent on this link is not sent again.
            if (!linkOpen || sent == fresh) return emptyList()
            sent = fresh
            val out = mutableListOf(Frame(KIND, fresh))
            // Catch up to where the app already is.
            if (showing) out += notification(fresh)
            return out
        }

        /** Follow the showing flag, filing the token for work or withdrawing it. */
        fun showing(on: Boolean, linkOpen: Boolean): List<Frame> {
            if (showing == on) return emptyList()
            // The flag follows even with no token or no link; linkOpened() later brings the filing
            // in line.
            showing = on
            val token = token ?: return emptyList()
            if (!linkOpen) return emptyList()
            // Turning off withdraws what was filed by sending an empty token.
            val filed = if (on) token else ""
            // This skips a filing or withdrawal the host already has.
            if (sentWork == filed) return emptyList()
            return listOf(notification(filed))
        }

        /** The link has just come up: resend the token, and bring the work filing in line. */
        fun linkOpened(): List<Frame> {
            val token = token ?: return emptyList()
            // Sent whatever was sent before, since this is a new link.
            sent = token
            val out = mutableListOf(Frame(KIND, token))
            // The same catch-up received() makes.
            if (showing) {
                out += notification(token)
            } else if (!sentWork.isNullOrEmpty()) {
                // Something is still filed while not showing, so withdraw it.
                out += notification("")
            }
            return out
        }

        private fun notification(token: String): Frame {
            // Every work frame is recorded here, so an empty value means withdrawn.
            sentWork = token
            return Frame(KIND_WORK, token)
        }
    }
}
