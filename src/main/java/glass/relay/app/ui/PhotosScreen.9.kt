package glass.relay.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.layout.MultiContentMeasurePolicy
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import glass.relay.app.R
import glass.relay.app.telemetry.tapClickable
import glass.relay.bridge.steer.ControlKind
import kotlin.ranges.coerceIn

/**
 * Two-slot container that places [cells] beneath [label].
 *
 * @param cells content placed in the slot beneath the label
 * @param label content placed at the top
 */
@Composable
private fun HoldsPlace(cells: @Composable () -> Unit, label: @Composable () -> Unit) {
    Layout(
        contents = listOf(cells, label),
        measurePolicy = remember {
            // The destructuring order must match listOf(cells, label) above: the first list holds
            // the cells and the second holds the label.
            MultiContentMeasurePolicy { (cellMeasurables, labelMeasurables), constraints ->
                val loose = constraints.copy(minWidth = 0, minHeight = 0)
                val labelPlaceables = labelMeasurables.map { it.measure(loose) }
                val cellPlaceables = cellMeasurables.map { it.measure(loose) }
                // An empty slot gives height 0, so the cells then start at the top.
                val labelHeight = labelPlaceables.maxOfOrNull { it.height } ?: 0
                val cellsHeight = cellPlaceables.maxOfOrNull { it.height } ?: 0
                // The width is that of the widest child in either slot, clamped to the
                // constraints. For example, a label 120 wide over cells 200 wide gives 200.
                val width = (labelPlaceables + cellPlaceables).maxOfOrNull { it.width } ?: 0
                // The height is the sum of both slots, for example 20 + 100 = 120, clamped to the
                // constraints.
                layout(
                    constraints.constrainWidth(width),
                    constraints.constrainHeight(labelHeight + cellsHeight),
                ) {
                    labelPlaceables.forEach { it.placeRelative(0, 0) }
                    // The cells start one label height lower.
                    cellPlaceables.forEach { it.placeRelative(0, labelHeight) }
                }
            }
        },
    )
}

/**
 * Row shown when photo access is off, with a button that leaves for the settings.
 */
@Composable
private fun AccessRow(onSettings: () -> Unit) {
    Row(
        Modifier
            .fillMaxWidth()
            .padding(vertical = 8.dp)
            .heightIn(min = 68.dp)
            .clip(RoundedCornerShape(24.dp))
            .background(Palette.surface)
            .padding(start = 18.dp, top = 12.dp, end = 12.dp, bottom = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Icon(Glyph.picture, null, Modifier.width(24.dp), tint = Palette.inkMid)
        Text(
            stringResource(R.string.photos_access_off),
            Modifier.weight(1f),
            color = Palette.ink,
            style = RelayType.rowTitle,
        )
        // Clipping before the click keeps its ripple inside the pill, and the padding after it
        // makes the whole padded area tappable.
        Text(
            stringResource(R.string.photos_access_settings),
            Modifier
                .heightIn(min = 44.dp)
                .clip(CircleShape)
                .tapClickable("photos.access_settings", ControlKind.LEAVE, role = Role.Button, onClick = onSettings)
                .padding(horizontal = 18.dp, vertical = 12.dp),
            color = Palette.ink,
            style = RelayType.button,
        )
    }
}

@Composable
private fun ProgressLine(fraction: Double) {
    Box(
        Modifier
            .padding(top = 4.dp)
            .fillMaxWidth()
            .height(3.dp)
            .clip(CircleShape)
            .background(Palette.surface),
    ) {
        // The fraction is clamped, so 1.4 fills the track and -0.2 leaves it empty.
        Box(
            Modifier.fillMaxHeight().fillMaxWidth(fraction.toFloat().coerceIn(0f, 1f))
                .background(Palette.ink),
        )
    }
}
