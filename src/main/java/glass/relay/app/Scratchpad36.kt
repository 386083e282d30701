/*
 * Acts as a two-argument callback that passes a ScratchpadCommand and its text, in that order, to
 * scratchpad.
 */
package glass.relay.app

import glass.relay.app.conversation.ConversationHub
import glass.relay.bridge.life.ScratchpadCommand

private class Scratchpad36(private val hub: ConversationHub) : (ScratchpadCommand, String) -> Unit {
    override fun invoke(command: ScratchpadCommand, text: String) = hub.scratchpad(command, text)
}
