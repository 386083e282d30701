/*
 * Function value taking an optional topic; a null topic reaches hub.askFitness unchanged.
 */
package glass.relay.app

import glass.relay.app.conversation.ConversationHub

class AskFitnessRef(private val hub: ConversationHub) : (String?) -> Unit {
    override fun invoke(topic: String?) = hub.askFitness(topic)
}
