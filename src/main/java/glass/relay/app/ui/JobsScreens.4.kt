package glass.relay.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import glass.relay.app.R
import glass.relay.app.telemetry.tapClickable
import glass.relay.bridge.steer.ControlKind

// Part of the JobsScreens file: the PushedBar composable, a top bar with a
// back button, a centred title and a trailing slot for extra content.
@Composable
fun PushedBar(title: String, onBack: () -> Unit, trailing: @Composable () -> Unit = {}) {
    // Label shared by the tap tracking and the accessibility description.
    val backStr = stringResource(R.string.job_back)
    // The 44dp minimum height matches the back button, so the bar never clips it.
    Box(
        Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 4.dp)
            .heightIn(min = 44.dp),
    ) {
        // A Box rather than a Row lets the button, title and trailing slot align independently, so
        // the title stays centred on the bar's own width.
        Box(
            Modifier
                .align(Alignment.CenterStart)
                .size(44.dp)
                .clip(CircleShape)
                .background(Palette.surface)
                .tapClickable(
                    id = "session.pushed_bar",
                    kind = ControlKind.GO,
                    label = backStr,
                    role = androidx.compose.ui.semantics.Role.Button,
                    onClick = onBack,
                )
                .semantics { contentDescription = backStr },
            contentAlignment = Alignment.Center,
        ) {
            // The enclosing button already carries the description, so the icon is left unlabelled
            // to avoid announcing the back action twice.
            Icon(Glyph.back, contentDescription = null, Modifier.size(34.dp), tint = Palette.ink)
        }
        // Padding on both sides keeps the title centred on the full bar width while staying clear
        // of the 44dp back button, with an 8dp gap (44 + 8 = 52).
        Text(
            title,
            color = Palette.ink,
            style = RelayType.headline,
            textAlign = TextAlign.Center,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            modifier = Modifier
                .align(Alignment.Center)
                .padding(horizontal = 52.dp),
        )
        // The trailing content sits over the title's end padding; by default it is empty.
        Box(Modifier.align(Alignment.CenterEnd)) { trailing() }
    }
}
