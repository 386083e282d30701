/*
 * Acts as a Boolean callback that hands the approval flag straight to answerInstall.
 */
package glass.relay.app

import glass.relay.app.conversation.ConversationHub

private class AnswerInstall44(private val hub: ConversationHub) : (Boolean) -> Unit {
    override fun invoke(approved: Boolean) = hub.answerInstall(approved)
}
