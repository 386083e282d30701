/*
 * Renders the work screen's activity feed as a column of icon-and-text rows, one per item of the
 * model that MeetWorkScreen.feed builds from the entries on each recomposition. Each row, keyed by
 * its id, owns a one-time appear animation and an opacity animation that follows row.opacity. The
 * graphics layer multiplies the two values for alpha and uses the appear value to slide the row up
 * into place. The column gives accessibility services a single joined description in place of its
 * children.
 */
package glass.relay.app.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.LinearOutSlowInEasing
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.AutoAwesome
import androidx.compose.material.icons.outlined.Build
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import glass.relay.bridge.meet.MeetActivity
import glass.relay.bridge.meet.MeetWorkScreen

/**
 * The Meet Work Screen's capped live activity FEED, built from
 * `MeetWorkScreen.feed`. Each row fades to its own opacity.
 * Empty → renders nothing.
 */
private const val APPEAR_MS = 200
private const val RISE_DP = 8

@Composable
fun MeetActivityFeed(
    entries: List<MeetActivity>,
    modifier: Modifier = Modifier,
    /** Work screen keeps only the newest few lines. */
    newestOnly: Boolean = true,
) {
    // Running is always passed as true here; only the compact flag follows newestOnly.
    val model = MeetWorkScreen.feed(entries, running = true, compact = newestOnly)
    if (model.isEmpty()) return
    val context = LocalContext.current
    // Remembered without a key, so the reduce-motion answer is read once and is not re-read if the
    // setting changes while this stays composed.
    val reduceMotion = remember { TourAssets.reducesMotion(context) }
    // graphicsLayer translation is in pixels, so the 8dp rise is converted here; at density 2.0 it
    // becomes 16px.
    val risePx = with(LocalDensity.current) { RISE_DP.dp.toPx() }
    Column(
        modifier
            .fillMaxWidth()
            .clearAndSetSemantics {
                // Child semantics are cleared, so a screen reader hears the row texts joined with
                // ". ", e.g. rows "A" and "B" give "A. B".
                contentDescription = model.joinToString(". ") { it.text }
            },
        verticalArrangement = Arrangement.spacedBy(6.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        for (row in model) {
            // Keying by id keeps each row's animation state with its id when the list shifts; a
            // new id starts again from zero.
            key(row.id) {
                // Each new row cascades in: fade + rise once on appear.
                // Reduce-motion → no rise; the fade still runs.
                val appear = remember { Animatable(0f) }
                // The Unit key starts this only once per keyed row and does not restart it on
                // recomposition.
                LaunchedEffect(Unit) {
                    appear.animateTo(1f, tween(durationMillis = APPEAR_MS, easing = LinearOutSlowInEasing))
                }
                // The row's opacity eases, not steps, when it changes.
                val opacity by animateFloatAsState(
                    targetValue = row.opacity.toFloat(),
                    animationSpec = tween(APPEAR_MS),
                    label = "feed-row-opacity",
                )
                Row(
                    Modifier
                        .fillMaxWidth()
                        .graphicsLayer {
                            // Both factors scale alpha, e.g. a row opacity of 0.5 at appear 0.5
                            // gives 0.25.
                            alpha = opacity * appear.value
                            // At appear 0 the row sits risePx lower and moves up to 0 as appear
                            // reaches 1.
                            translationY = if (reduceMotion) 0f else (1f - appear.value) * risePx
                        },
                    verticalAlignment = Alignment.Top,
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    Box(Modifier.width(24.dp).padding(top = 3.dp), contentAlignment = Alignment.Center) {
                        Icon(
                            imageVector = if (row.kind == MeetActivity.Kind.TOOL) {
                                Icons.Outlined.Build      // tool row
                            } else {
                                Icons.Outlined.AutoAwesome // any other row
                            },
                            contentDescription = null,
                            modifier = Modifier.size(12.dp),
                            tint = Palette.inkMid,
                        )
                    }
                    // Weight gives the text the width left after the 24dp icon box and the 12dp
                    // gap; only the newest row uses the stronger ink colour.
                    Text(
                        row.text,
                        modifier = Modifier.weight(1f),
                        style = RelayType.meta,
                        color = if (row.newest) Palette.ink else Palette.inkMid,
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
            }
        }
    }
}
