/*
 * Acts as a callback over recorded moments and forwards each moment to playMoment.
 */
package glass.relay.app

import glass.relay.app.conversation.ConversationHub
import glass.relay.bridge.day.RecordedDay

private class PlayMoment4(private val hub: ConversationHub) : (RecordedDay.Moment) -> Unit {
    override fun invoke(moment: RecordedDay.Moment) = hub.playMoment(moment)
}
