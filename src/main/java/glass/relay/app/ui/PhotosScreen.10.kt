package glass.relay.app.ui

import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.outlined.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.produceState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.unit.dp
import glass.relay.app.RelayApplication
import glass.relay.app.telemetry.tapClickable
import glass.relay.bridge.day.DayClock
import glass.relay.bridge.day.Footage
import glass.relay.bridge.day.PhotoRoll
import glass.relay.bridge.steer.ControlKind
import java.io.File
import java.time.ZoneId
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// One photo tile: its picture, spoken label, video length and selection mark.
@Composable
private fun Cell(
    app: RelayApplication,
    item: PhotoRoll.Item,
    file: File?,
    clock: DayClock,
    selected: Boolean?,
    pinned: Boolean,
    onClick: () -> Unit,
) {
    // Decode size for the thumbnail: 160dp in pixels at the current density, for example 320 px at
    // density 2.0.
    val targetPx = LocalDensity.current.run { 160.dp.roundToPx() }

    // The frame grab runs off the main thread; Compose recomposes when it lands.
    val scene = produceState<Pair<Bitmap?, Double?>>(initialValue = null to null, key1 = item.id) {
        // Keyed on item.id only, so a changed file or density keeps the earlier result. Until the
        // load lands, both values stay null and the fallbacks below show.
        value = withContext(Dispatchers.IO) { loadPicture(app, item, file, targetPx) }
    }

    // Prefer the item's own duration; fall back to the one read with the thumbnail.
    val seconds = item.seconds ?: scene.value.second
    // seconds may still be null here; the label is built from whatever is known, in the first
    // configured locale.
    val spoken = spokenWords(
        item.spoken(seconds, clock, ZoneId.systemDefault(), LocalConfiguration.current.locales[0]),
    )

    Box(
        modifier = Modifier
            .aspectRatio(1f)
            .background(Palette.surface)
            .tapClickable(
                id = "photos.cell",
                kind = ControlKind.GO,
                target = item.id,
                role = Role.Image,
                onTap = onClick,
            )
            // The cell is announced by its spoken label only; the marks inside are not read out.
            .clearAndSetSemantics {
                contentDescription = spoken
                // Selection is only reported when it is known.
                selected?.let { this.selected = it }
            },
        contentAlignment = Alignment.TopStart,
    ) {
        val image = scene.value.first
        // The branch order matters: a loaded frame always wins, and a photo that has a file but no
        // frame yet shows only the surface colour.
        if (image != null) {
            Image(
                bitmap = image.asImageBitmap(),
                contentDescription = null,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop,
            )
        } else if (file == null && !item.isVideo) {
            // A photo without a file shows a placeholder glyph.
            Icon(
                imageVector = Glyph.picture,
                contentDescription = null,
                modifier = Modifier.align(Alignment.Center).size(24.dp),
                tint = Palette.inkDim,
            )
        } else if (item.isVideo) {
            // A video without a frame shows a play mark in the centre of the cell.
            Icon(
                imageVector = Icons.Outlined.PlayArrow,
                contentDescription = null,
                modifier = Modifier.align(Alignment.Center),
                tint = Palette.inkDim,
            )
        }

        // Videos of at least a second show their length in the corner.
        if (item.isVideo && seconds != null && seconds >= 1.0) {
            Text(
                text = Footage.timecode(seconds),
                modifier = Modifier
                    .align(Alignment.BottomEnd)
                    .padding(4.dp)
                    .clip(CircleShape)
                    .background(Palette.ground.copy(alpha = 0.72f))
                    .padding(horizontal = 4.dp + 2.dp),
                color = Palette.ink,
                style = RelayType.time,
            )
        }

        // Dims the whole cell while it is pinned.
        if (pinned) {
            // Drawn after the timecode so it dims the length label as well, but before the check
            // mark, which stays at full strength.
            Box(
                Modifier.matchParentSize().background(Palette.ground.copy(alpha = 0.6f)),
            )
        }

        // A picked item gets a check mark in its bottom corner.
        if (selected == true) {
            // Shares the bottom corner with the timecode, so on a picked video it is drawn over
            // the length.
            Box(
                modifier = Modifier
                    .align(Alignment.BottomEnd)
                    .padding(6.dp)
                    .size(25.dp)
                    .clip(CircleShape)
                    .background(Palette.ground)
                    .border(1.5.dp, Palette.ground, CircleShape),
                contentAlignment = Alignment.Center,
            ) {
                // The 22dp icon sits inside the 25dp circle, leaving a thin ring of the ground
                // colour around it.
                Icon(
                    imageVector = Icons.Filled.CheckCircle,
                    contentDescription = null,
                    modifier = Modifier.size(22.dp),
                    tint = Palette.ink,
                )
            }
        }
    }
}
