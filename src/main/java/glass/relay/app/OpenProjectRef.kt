/*
 * Function value handing a Project object to hub.openProject; no checks happen here.
 */
package glass.relay.app

import glass.relay.app.conversation.ConversationHub
import glass.relay.bridge.life.Project

class OpenProjectRef(private val hub: ConversationHub) : (Project) -> Unit {
    override fun invoke(project: Project) = hub.openProject(project)
}
