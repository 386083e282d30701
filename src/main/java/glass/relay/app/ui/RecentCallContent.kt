/*
 * Draws one recent call as a people row; tapping it passes the call id to onCall.
 */
package glass.relay.app.ui

import androidx.compose.runtime.Composable

import glass.relay.bridge.people.CallItem
import glass.relay.bridge.steer.ControlKind

class RecentCallContent(private val call: CallItem, private val onCall: (String) -> Unit) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // The subtitle is the call word, a middle dot, then when the call started.
        PeopleRow(peopleGlyph(call.glyph), callTitle(call),
            callWord(call) + " \u00b7 " + peopleWhen(call.startedAt), call.duration,
            id = "people.recent_call", kind = ControlKind.GO, item = call.id) { onCall(call.id) }
    }
}
