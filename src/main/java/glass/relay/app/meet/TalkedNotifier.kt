package glass.relay.app.meet

import org.json.JSONObject

/** Passes a talk payload to the model. */
internal class TalkedNotifier(
    private val model: FirstConversationModel,
    private val payload: JSONObject,
) {
    /**
     * The JSON payload is forwarded as is, and no fields are read here.
     */
    operator fun invoke() = model.talked(payload)
}
