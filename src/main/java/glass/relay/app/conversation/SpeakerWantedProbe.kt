/*
 * Exposes the hub's speaker preference as a Boolean-returning function value.
 */
package glass.relay.app.conversation

/** Reads [ConversationHub.speakerWanted]. */
internal class SpeakerWantedProbe(private val hub: ConversationHub) : () -> Boolean {
    override fun invoke(): Boolean = hub.speakerWanted()
}
