/*
 * Exposes hub.placeCall as a five-argument function value that holds only the hub reference.
 */
package glass.relay.app

import glass.relay.app.conversation.ConversationHub
import glass.relay.bridge.people.CallPlace
import glass.relay.bridge.people.CallPlaced

class PlaceCallRef(private val hub: ConversationHub) :
    (CallPlace.Kind, String?, String, String?, (CallPlaced) -> Unit) -> Unit {
    /**
     * nameHint and message may be null, recipientHint may not; onPlaced is handed to the hub,
     * never called here.
     */
    override fun invoke(
        kind: CallPlace.Kind,
        nameHint: String?,
        recipientHint: String,
        message: String?,
        onPlaced: (CallPlaced) -> Unit,
    ) = hub.placeCall(kind, nameHint, recipientHint, message, onPlaced)
}
