/*
 * Wraps the hub's transcript loading as a plain function taking a job id.
 */
package glass.relay.app.ui

import glass.relay.app.conversation.ConversationHub

private class LoadTranscriptFn(private val hub: ConversationHub) : (String) -> Unit {
    override fun invoke(jobId: String) = hub.loadTranscript(jobId)
}
