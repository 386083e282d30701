/*
 * Renders a padded toggle row for a person card's known flag and turns each user toggle into a
 * PersonPut carrying only the card id and new value. The class is itself a composable function
 * type, so an instance can be passed wherever composable content is expected.
 */
package glass.relay.app.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Handshake
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import glass.relay.app.R
import glass.relay.bridge.people.PersonCard
import glass.relay.bridge.people.PersonPut
import glass.relay.bridge.steer.ControlKind

// Toggle row for the person's "known" flag; only sends an update when the value actually changes.
internal class KnownToggleContent(
    private val card: PersonCard,
    private val onPut: (PersonPut) -> Unit,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        Box(Modifier.padding(horizontal = 12.dp)) {
            // Keyed on card and onPut so a new card rebuilds the lambda; a stale one would compare
            // against an old known value. With known true, a toggle to true sends nothing, while
            // false sends PersonPut(id, known = false).
            val onToggle = remember(card, onPut) {
                { value: Boolean ->
                    if (value != card.known) onPut(
                        PersonPut(
                            id = card.id,
                            known = value,
                        ),
                    )
                }
            }
            // The row shows the stored card.known rather than local state, so it changes only when
            // a new card arrives.
            ToggleRow(
                icon = Icons.Outlined.Handshake,
                label = stringResource(R.string.people_known),
                checked = card.known,
                "person.known",
                ControlKind.SET,
                stringResource(R.string.people_known_subtitle),
                onChange = onToggle,
            )
        }
    }
}
