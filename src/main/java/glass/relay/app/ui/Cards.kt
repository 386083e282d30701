package glass.relay.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp

/*
 * The parts of a card body: the rounded box, its finding, notes and labelled facts, and a
 * progress bar. Children of a [CardBox] are spaced 8dp apart.
 */

/** The shared card look: full width, rounded 24dp surface, 16dp inset, 8dp between children. */
@Composable
fun CardBox(content: @Composable () -> Unit) {
    Column(
        Modifier
            .fillMaxWidth()
            .background(Palette.surface, RoundedCornerShape(24.dp))
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        content()
    }
}

/** The card's main finding, in full ink. */
@Composable
fun CardFinding(text: String) {
    Text(text, color = Palette.ink, style = RelayType.body)
}

/** A quieter line under the finding. */
@Composable
fun CardNote(text: String) {
    Text(text, color = Palette.inkMid, style = RelayType.meta)
}

/** One labelled fact: the [label] small and quiet, the [value] under it in full ink. */
@Composable
fun CardFact(label: String, value: String) {
    Column {
        Text(label, color = Palette.inkMid, style = RelayType.meta)
        Text(value, color = Palette.ink, style = RelayType.body)
    }
}

/** A thin progress bar filled to [fraction], which is clamped to 0..1. */
@Composable
fun Bar(fraction: Double) {
    Box(
        Modifier
            .fillMaxWidth()
            .height(6.dp)
            .clip(CircleShape)
            .background(Palette.line),
    ) {
        Box(
            Modifier
                .fillMaxWidth(fraction.coerceIn(0.0, 1.0).toFloat())
                .fillMaxHeight()
                .clip(CircleShape)
                .background(Palette.ink),
        )
    }
}
