/*
 * Holds one request: an id string, a MeetFinanceDoor and an integer token.
 */
package glass.relay.app.meet

import glass.relay.bridge.meet.MeetFinanceDoor

data class MeetFinanceAsk(
    val id: String,
    val door: MeetFinanceDoor,
    val token: Int,
)
