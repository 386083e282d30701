/*
 * Draws one search hit as a person line; tapping it passes the hit id to onPerson.
 */
package glass.relay.app.ui

import androidx.compose.runtime.Composable

import glass.relay.bridge.people.PeopleResults
import glass.relay.bridge.steer.ControlKind

class SearchHitContent(private val hit: PeopleResults.Hit, private val onPerson: (String) -> Unit) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // An empty name is shown as an em dash so the line is never blank.
        PersonLine(hit.name.ifEmpty { "\u2014" }, hit.why, known = false,
            id = "people.search.hit", kind = ControlKind.GO, item = hit.id) { onPerson(hit.id) }
    }
}
