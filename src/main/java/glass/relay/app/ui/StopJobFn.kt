/*
 * Wraps the hub's stop call as a function taking a job id.
 */
package glass.relay.app.ui

import glass.relay.app.conversation.ConversationHub

private class StopJobFn(private val hub: ConversationHub) : (String) -> Unit {
    override fun invoke(jobId: String) = hub.stopJob(jobId)
}
