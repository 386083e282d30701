package glass.relay.app.meet

import glass.relay.bridge.meet.MeetBoard

/** Applies an inbound board message through the first-conversation model. */
internal class ApplyInbound(
    private val model: FirstConversationModel,
    private val inbound: MeetBoard.Inbound,
    private val id: String,
) {
    /**
     * The id travels to the model unchanged alongside the inbound message.
     */
    operator fun invoke() = model.apply(inbound, id)
}
