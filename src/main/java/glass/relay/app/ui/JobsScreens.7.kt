package glass.relay.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Computer
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import glass.relay.app.R
import glass.relay.bridge.computers.ComputerReach
import glass.relay.bridge.jobs.UnreachedComputer

// Row telling the user a computer could not be reached: an icon, a title and a
// line describing the situation, merged into one node for screen readers.
@Composable
fun UnreachedRow(computer: UnreachedComputer) {
    Row(
        Modifier.fillMaxWidth()
            .padding(horizontal = 24.dp, vertical = 8.dp)
            .semantics(mergeDescendants = true) {},
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // No content description, because the icon is decorative and the merged row is read from
        // its two texts.
        Icon(
            Icons.Outlined.Computer, null,
            Modifier.size(20.dp), tint = Palette.inkMid,
        )
        // Weight gives the texts all the width left after the icon and the 12 dp gap, so long
        // names wrap instead of overflowing.
        Column(Modifier.weight(1f)) {
            Text(
                stringResource(R.string.jobs_could_not_reach, computer.name),
                color = Palette.ink, style = RelayType.rowTitle,
            )
            // This line's text comes from a key that ComputerReach derives from the name, not from
            // a format string.
            Text(
                keyed(ComputerReach.sentenceKey(computer.name)),
                color = Palette.inkMid, style = RelayType.meta,
            )
        }
    }
}
