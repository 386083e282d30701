package glass.relay.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.CheckCircle
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import glass.relay.bridge.glasses.FilmingLine
import glass.relay.bridge.glasses.GlassesHoldVideo
import kotlinx.coroutines.delay

/** The glasses' name with the line [shown] under it; the glyph is dimmed while not [connected]. */
@Composable
fun GlassesPairRow(name: String, connected: Boolean, shown: String?) {
    Row(
        modifier = Modifier.fillMaxWidth().heightIn(min = 44.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // 28 dp wide, the same leading slot as the card's progress and problem rows.
        Icon(Glyph.glasses, null, Modifier.width(28.dp).size(20.dp), tint = if (connected) Palette.ink else Palette.inkDim)
        Column {
            Text(name, color = Palette.ink, maxLines = 1, style = RelayType.rowTitle)
            shown?.let { Text(it, color = Palette.inkMid, style = RelayType.meta) }
        }
    }
}

/** One proof line; a [confident] one is led by a check. */
@Composable
fun ProofLine(text: String, confident: Boolean) {
    Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
        if (confident) Icon(Icons.Outlined.CheckCircle, null, Modifier.size(14.dp), tint = Palette.inkMid)
        Text(text, color = Palette.inkMid, style = RelayType.meta)
    }
}

/** While [hold] is filming: the title with the running clock, then how to stop ([hears]: by voice too). */
@Composable
fun FilmingLineRow(hold: GlassesHoldVideo, hears: Boolean, language: String?) {
    // The hold's times are wall-clock milliseconds; the clock is read again every second.
    val line by produceState(hold.line(System.currentTimeMillis()), hold) {
        while (true) {
            value = hold.line(System.currentTimeMillis())
            delay(1_000)
        }
    }
    val shown = line ?: return
    Column(Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
        Text("${FilmingLine.title(language)} ${shown.clock}", color = Palette.live, style = RelayType.rowTitle)
        Text(FilmingLine.stop(hears, language), color = Palette.inkMid, style = RelayType.meta)
    }
}
