/*
 * Callable wrapper passing a job's file string to the hub's stopJob.
 */
package glass.relay.app

import glass.relay.app.conversation.ConversationHub

/** Stops a job. */
class StopJobRef(private val hub: ConversationHub) {
  operator fun invoke(file: String) = hub.stopJob(file)
}
