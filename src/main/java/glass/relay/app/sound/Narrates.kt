package glass.relay.app.sound

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.VolumeOff
import androidx.compose.material.icons.automirrored.outlined.VolumeUp
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import glass.relay.app.R
import glass.relay.app.telemetry.tapClickable
import glass.relay.app.ui.Palette
import glass.relay.bridge.onboarding.Narration
import glass.relay.bridge.steer.ControlKind

/** Says [line] while this is on screen: [NarrationPlayer] hears it appear, and leave. */
@Composable
fun Narrates(line: Narration?) {
    val context = LocalContext.current
    DisposableEffect(line) {
        NarrationPlayer.appear(context, line)
        onDispose { NarrationPlayer.left(line) }
    }
}

/** The 44dp toggle that mutes and unmutes the setup narration; an empty slot when there is no voice to play. */
@Composable
fun NarrationMute() {
    val context = LocalContext.current
    val available = remember { NarrationPlayer.available(context) }
    val muted by NarrationPlayer.muted.collectAsState()
    if (!available) {
        Box(Modifier.size(44.dp))
        return
    }
    val label = stringResource(if (muted) R.string.voice_unmute else R.string.voice_mute)
    Box(
        Modifier.size(44.dp).tapClickable(
            id = "onboarding.narration.mute",
            kind = ControlKind.SET,
            label = label,
            contentDescription = label,
            role = Role.Button,
        ) { NarrationPlayer.toggleMute(context) },
        contentAlignment = Alignment.Center,
    ) {
        Icon(
            if (muted) Icons.AutoMirrored.Outlined.VolumeOff else Icons.AutoMirrored.Outlined.VolumeUp,
            contentDescription = null,
            modifier = Modifier.size(22.dp),
            tint = Palette.inkMid,
        )
    }
}
