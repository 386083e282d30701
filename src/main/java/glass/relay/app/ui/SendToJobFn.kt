/*
 * Wraps the hub's send as a function of job id and message text.
 */
package glass.relay.app.ui

import glass.relay.app.conversation.ConversationHub

private class SendToJobFn(private val hub: ConversationHub) : (String, String) -> Unit {
    override fun invoke(jobId: String, message: String) = hub.sendToJob(jobId, message)
}
