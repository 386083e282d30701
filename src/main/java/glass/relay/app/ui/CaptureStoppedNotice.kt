/*
 * Shows a one-row notice that capture has stopped, with a button to dismiss it. The composable
 * calls lookAtTheGaps once, which feeds the diagnostics report, the stored "told until" time and
 * the live capture flag to CaptureStopped.look. It then saves the returned time and yields whether
 * to show the row. That answer lives in a state that the dismiss button sets to false.
 */
package glass.relay.app.ui

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.ErrorOutline
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import glass.relay.app.R
import glass.relay.app.telemetry.TrackError
import glass.relay.app.telemetry.tapClickable
import glass.relay.bridge.CaptureBus
import glass.relay.bridge.CaptureDiagnostics
import glass.relay.bridge.diagnostics.CaptureStopped
import glass.relay.bridge.steer.ControlKind

/**
 * Notice shown when capture has stopped. Whether to show it is decided
 * once per composition; the ✕ button hides it.
 */
@Composable
fun CaptureStoppedNotice() {
    val ctx = LocalContext.current
    // remember runs the check only when this enters composition, so recompositions neither repeat
    // it nor rewrite the stored time.
    val grant = remember { mutableStateOf(lookAtTheGaps(ctx)) }
    // When false nothing below is composed, including the error tracking and the row.
    if (!grant.value) return
    TrackError("home.notice")
    val a11y = stringResource(R.string.voice_notice_dismiss)
    Row(
        Modifier
            .fillMaxWidth()
            .heightIn(min = 44.dp)
            .padding(start = 16.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(
            Icons.Outlined.ErrorOutline,
            contentDescription = null,
            modifier = Modifier.size(17.dp),
            tint = Palette.live,
        )
        Text(
            stringResource(R.string.capture_stopped),
            modifier = Modifier.weight(1f),
            color = Palette.live,
            style = RelayType.body,
        )
        // The 44dp box keeps the touch target large around a 13dp icon, and its semantics supply
        // the spoken label because the icon has none. Setting the state to false recomposes into
        // the early return above.
        Box(
            Modifier.size(44.dp).tapClickable(
                "chat.capture_stopped.dismiss", ControlKind.SET, role = Role.Button,
                label = a11y,
            ) { grant.value = false }
                .semantics { contentDescription = a11y },
            contentAlignment = Alignment.Center,
        ) {
            Icon(
                Icons.Outlined.Close,
                contentDescription = null,
                modifier = Modifier.size(13.dp),
                tint = Palette.inkMid,
            )
        }
    }
}

/**
 * Asks [CaptureStopped] whether the user should be told now and stores
 * until when they count as told. A failing check shows no notice.
 */
private fun lookAtTheGaps(ctx: Context): Boolean {
    val prefs = ctx.getSharedPreferences("relay", Context.MODE_PRIVATE)
    // Any exception from the report, the preference read or look becomes null here, so the stored
    // time is left unchanged.
    val look = runCatching {
        CaptureStopped.look(
            CaptureDiagnostics(ctx).report(),
            prefs.getLong("capture.stopped.told", 0L),
            CaptureBus.capturing.value,
        )
    }.getOrNull() ?: return false
    // The time is stored even when tellNow is false, and apply writes it asynchronously.
    prefs.edit().putLong("capture.stopped.told", look.toldUntilMs).apply()
    return look.tellNow
}
