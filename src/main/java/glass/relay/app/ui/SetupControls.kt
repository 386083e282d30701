package glass.relay.app.ui

import android.bluetooth.BluetoothManager
import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import glass.relay.app.telemetry.tapClickable
import glass.relay.bridge.steer.ControlKind

/**
 * The setup steps' own full-width pill: ink with ground text, or, as a [ghost], a quiet outline
 * with ink text for the second choice.
 */
@Composable
fun SoulButton(label: String, onClick: () -> Unit, modifier: Modifier = Modifier, ghost: Boolean = false) {
    Box(
        modifier
            .heightIn(min = 44.dp)
            .clip(CircleShape)
            .then(if (ghost) Modifier.border(1.dp, Palette.line, CircleShape) else Modifier.background(Palette.ink))
            .tapClickable(if (ghost) "onboarding.soul.ghost" else "onboarding.soul", ControlKind.GO, label = label, role = Role.Button, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        Text(label, style = RelayType.body.copy(fontWeight = FontWeight(600)), color = if (ghost) Palette.ink else Palette.ground)
    }
}

/**
 * A plain word on how things stand: [viewHere] as a quiet link, and what the app [says] about it,
 * held behind the link when it may [sayMore]. [heard] names the state in the tap record.
 */
@Composable
fun HonestState(heard: String, says: String, viewHere: String, hereKind: ControlKind = ControlKind.GO, sayMore: Boolean = false) {
    var open by remember(heard) { mutableStateOf(!sayMore) }
    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(6.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        Box(
            Modifier.heightIn(min = 44.dp).tapClickable(heard, hereKind, label = viewHere, role = Role.Button) { open = !open },
            contentAlignment = Alignment.Center,
        ) { Text(viewHere, style = RelayType.meta, color = Palette.inkMid) }
        if (open) Text(says, style = RelayType.body, color = Palette.inkMid)
    }
}

/** What the phone's own radios say of themselves, read when asked. */
object PlatformTruth {
    const val RF_BLUETOOTH = "rf.bluetooth"

    /** One radio that is switched on and ready. */
    data class Ready(val id: String)

    /** The radios that are on now. */
    fun ready(context: Context): List<Ready> = buildList {
        val bluetooth = context.getSystemService(BluetoothManager::class.java)?.adapter
        if (runCatching { bluetooth?.isEnabled == true }.getOrDefault(false)) add(Ready(RF_BLUETOOTH))
    }
}
