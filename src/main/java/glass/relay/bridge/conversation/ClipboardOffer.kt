package glass.relay.bridge.conversation

import org.json.JSONObject

/**
 * A clipboard offer — `{value, label}` — a value offered to the user's clipboard
 * (`value`) plus an optional short caption (`label`). A pure decoder: an out-of-cap frame
 * is dropped whole, not truncated.
 */
data class ClipboardOffer(val value: String, val label: String? = null) {
    companion object {
        const val FRAME = "clipboard.offer"
        const val VALUE_MAX = 500
        const val LABEL_MAX = 40

        /**
         * Decodes a `clipboard.offer` payload. Rejects a non-object payload, an absent /
         * blank / over-cap `value` (counted with [Characters]), and an over-cap `label`;
         * treats an absent or blank `label` as none.
         */
        fun decode(payload: Any?): ClipboardOffer? {
            val obj = payload as? JSONObject ?: return null
            val value = (obj.opt("value") as? String)?.trim() ?: return null
            // The value is trimmed before counting, so an all-whitespace value counts as 0 and the
            // frame is rejected.
            if (Characters.count(value) !in 1..VALUE_MAX) return null
            // A blank label becomes null here, so it never trips the label cap below.
            val label = (obj.opt("label") as? String)?.trim()?.ifEmpty { null }
            if (label != null && Characters.count(label) > LABEL_MAX) return null
            return ClipboardOffer(value, label)
        }
    }
}
