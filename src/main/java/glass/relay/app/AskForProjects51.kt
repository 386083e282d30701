/*
 * Acts as a Boolean callback that forwards the includeProjects flag directly to askForProjects.
 */
package glass.relay.app

import glass.relay.app.conversation.ConversationHub

private class AskForProjects51(private val hub: ConversationHub) : (Boolean) -> Unit {
    override fun invoke(includeProjects: Boolean) = hub.askForProjects(includeProjects)
}
