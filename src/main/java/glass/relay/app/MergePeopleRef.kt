/*
 * Two-string function value; into and from are passed positionally to hub.mergePeople in that
 * order, unchecked.
 */
package glass.relay.app

import glass.relay.app.conversation.ConversationHub

class MergePeopleRef(private val hub: ConversationHub) : (String, String) -> Unit {
    override fun invoke(into: String, from: String) = hub.mergePeople(into, from)
}
