/*
 * Wraps the hub's voice-notice dismissal as a no-argument function object.
 */
package glass.relay.app.ui

import glass.relay.app.conversation.ConversationHub

internal class DismissVoiceNotice(private val hub: ConversationHub) : () -> Unit {
    override fun invoke() { hub.dismissVoiceNotice() }
}
