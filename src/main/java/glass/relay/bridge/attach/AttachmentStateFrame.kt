package glass.relay.bridge.attach

import org.json.JSONObject

/** One `attach.state` receipt from the box: the attachment [id] and the [state] it reached. */
data class AttachmentStateFrame(val id: String, val state: AttachmentState) {
    companion object {
        /** Reads `{id, state}`; null without an id or with a state not known here. */
        fun decode(payload: Any?): AttachmentStateFrame? {
            val o = payload as? JSONObject ?: return null
            val id = (o.opt("id") as? String)?.takeIf { it.isNotEmpty() } ?: return null
            val state = (o.opt("state") as? String)?.let(AttachmentState::stored) ?: return null
            return AttachmentStateFrame(id, state)
        }
    }
}
