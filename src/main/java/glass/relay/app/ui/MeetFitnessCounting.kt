/*
 * Shows the fitness card's in-progress line. MeetFitnessCounting takes the counting text from
 * MeetFitness for the given wording and passes it to Counting, which draws that text beside a
 * small muted spinner.
 */
package glass.relay.app.ui

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import glass.relay.bridge.meet.MeetFitness
import glass.relay.bridge.meet.MeetFitnessWords

@Composable
private fun AnimatedVisibilityScope.MeetFitnessCounting(words: MeetFitnessWords) {
    Counting(MeetFitness.counting(words))
}

/** A line the fitness card shows while the meal is being counted, with a small spinner. */
@Composable
fun Counting(line: String) {
    // The 14dp spinner is centred vertically against the meta-style text, with an 8dp gap between
    // them.
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        CircularProgressIndicator(Modifier.size(14.dp), color = Palette.inkMid, strokeWidth = 2.dp)
        Text(line, color = Palette.inkMid, style = RelayType.meta)
    }
}
