/*
 * Wraps the hub's supervise call as a function of job id and flag, passing both through unchanged.
 */
package glass.relay.app.ui

import glass.relay.app.conversation.ConversationHub

private class SuperviseJobFn(private val hub: ConversationHub) : (String, Boolean) -> Unit {
    override fun invoke(jobId: String, supervise: Boolean) =
        hub.superviseJob(jobId, supervise)
}
