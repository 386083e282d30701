/*
 * Wraps the hub as a no-argument function value that calls hub.leaveCalendar.
 */
package glass.relay.app

import glass.relay.app.conversation.ConversationHub

class LeaveCalendarRef(private val hub: ConversationHub) : () -> Unit {
    override fun invoke() = hub.leaveCalendar()
}
