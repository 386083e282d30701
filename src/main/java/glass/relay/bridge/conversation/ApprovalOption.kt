package glass.relay.bridge.conversation

import org.json.JSONObject

/**
 *  One way to answer an approval, as the host offered it.
 *
 *  The id is what the decision carries. Standing means the rule it names is kept.
 */
data class ApprovalOption(val id: String, val name: String, val standing: Boolean) {
    companion object {
        /** A malformed option decodes to null. */
        fun decode(value: Any?): ApprovalOption? {
            val fields = value as? JSONObject ?: return null
            // Both id and name must be strings, or the whole option is dropped. An empty string
            // still passes.
            val id = fields.opt("id") as? String ?: return null
            val name = fields.opt("name") as? String ?: return null
            // A missing standing flag means the offer was not standing.
            val standing = fields.opt("standing") as? Boolean ?: false
            return ApprovalOption(id, name, standing)
        }
    }
}
