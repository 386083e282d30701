package glass.relay.app.ui

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.runtime.Composable
import glass.relay.bridge.meet.MeetFitness
import glass.relay.bridge.meet.MeetFitnessWords

@Composable
private fun AnimatedVisibilityScope.MeetFitnessCounting(words: MeetFitnessWords) {
    // The label text comes from MeetFitness.counting applied to the given words.
    Counting(MeetFitness.counting(words))
}
