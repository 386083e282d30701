package glass.relay.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import glass.relay.app.R
import glass.relay.app.telemetry.tapClickable
import glass.relay.bridge.shell.Listening
import glass.relay.bridge.steer.ControlKind

/** The listening state line: an optional live dot and a one-line status word.
 *  Tapping it calls [onOpen]. */
@Composable
fun ListeningLine(
    listening: Listening,
    onOpen: () -> Unit,
) {
    // Spoken as the tap action's label, separate from the status words that describe the row.
    val opens = stringResource(R.string.settings_opens)
    // Computed once so the visible text and the spoken description always match.
    val words = listeningWords(listening)
    // The dot shows only while listening is active; the words are the merged description.
    Row(
        Modifier
            .clip(CircleShape)
            .tapClickable(
                id = "session.listening_line.status",
                kind = ControlKind.GO,
                role = Role.Button,
                label = opens,
                onTap = onOpen,
            )
            .semantics(mergeDescendants = true) { contentDescription = words }
            .padding(horizontal = 8.dp, vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        if (listening.active) StatusDot()
        Text(
            text = words,
            style = RelayType.meta,
            color = Palette.inkMid,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            softWrap = false,
        )
    }
}

/**
 * Composable only because stringResource needs composition. The when has no else branch, so a new
 * Listening case will not compile until it gets its own word here.
 */
@Composable
fun listeningWords(listening: Listening): String = when (listening) {
    is Listening.Muted -> stringResource(R.string.status_muted)
    is Listening.Voice -> stringResource(R.string.status_listening)
    is Listening.Wake -> stringResource(R.string.status_say, listening.phrase)
    Listening.Recording -> stringResource(R.string.status_recording)
}

/** A small round dot in the live color. */
@Composable
fun StatusDot() {
    // Clipping before background keeps the fill inside the circle; in the reverse order the 8dp
    // square would be painted.
    Box(
        Modifier
            .size(8.dp)
            .clip(CircleShape)
            .background(Palette.live),
    )
}
