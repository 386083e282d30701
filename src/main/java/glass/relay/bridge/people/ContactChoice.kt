package glass.relay.bridge.people

import org.json.JSONArray

/**
 * PRIVACY-CRITICAL: the user's explicit contact choice for a backup — which
 * contacts to share, or sharing NO contacts at all.
 *
 * Two distinct empty states exist and MUST stay distinct:
 *  - [NONE] (choice not yet made, [chosen] == null).
 *  - [chosen] = an empty set: the user made an explicit choice to share ZERO
 *    contacts. ("No contacts selected" is a real, valid, safe choice, so it
 *    is NOT the same as not having decided yet.)
 */
data class ContactChoice(val chosen: Set<String>?) {
    /** True once the user has made any explicit choice (share some, or none). */
    val isMade: Boolean get() = chosen != null

    /**
     * This is false for every identifier under both NONE and an empty choice, so nothing passes
     * this check before the user has decided.
     */
    fun has(identifier: String): Boolean = chosen?.contains(identifier) == true

    /** Durable encoding as a sorted JSON array. `null` (= [NONE]) encodes to
     *  `null`, so "never decided" is never written as "nothing shared". */
    fun encode(): String? = chosen?.sorted()?.let { JSONArray(it).toString() }

    companion object {
        /** Not yet chosen. */
        val NONE = ContactChoice(null)

        /** Decode a stored encoding. Null / blank / unparsable ⇒ [NONE]. No
         *  "all" wildcard exists, so a value can never widen the selection. */
        fun decode(stored: String?): ContactChoice {
            // A blank value means nothing was ever stored. It must not decode to an empty set,
            // which would mean "share none".
            if (stored.isNullOrBlank()) return NONE
            return try {
                val arr = JSONArray(stored)
                // Empty strings are dropped and duplicates collapse into the set. "[]" decodes to
                // an explicit empty choice, not NONE.
                ContactChoice((0 until arr.length()).mapNotNull { arr.optString(it).takeIf(String::isNotEmpty) }.toSet())
            } catch (e: Exception) {
                // Text that is not a JSON array falls back to NONE, so no upload happens until the
                // user chooses again.
                NONE
            }
        }
    }
}
