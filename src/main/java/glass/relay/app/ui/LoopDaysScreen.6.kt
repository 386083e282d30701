package glass.relay.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.TrackChanges
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import glass.relay.app.R
import glass.relay.app.telemetry.Taps
import glass.relay.app.telemetry.tapClickable
import glass.relay.bridge.goals.LoopCommand
import glass.relay.bridge.goals.LoopResult
import glass.relay.bridge.goals.LoopWire
import glass.relay.bridge.steer.ControlKind

@Composable
fun PriorityField(onSend: (LoopCommand, (LoopResult.Failure?) -> Unit) -> Unit, onFailure: (LoopResult.Failure?) -> Unit) {
    val text = remember { mutableStateOf("") }
    val sending = remember { mutableStateOf(false) }
    val failed = remember { mutableStateOf(false) }
    // Keyed on the callbacks so the submit lambda never calls stale ones; the state holders are
    // remembered and stay the same objects.
    val submit = remember(onSend, onFailure) {
        {
            // A null command from setPriority makes submit do nothing, so text it rejects is never
            // sent.
            LoopWire.setPriority(text.value)?.let {
                // Done on the keyboard and the Set button both reach here; this guard keeps a
                // second tap from sending twice.
                if (!sending.value && !failed.value) {
                    // Clears any earlier failure shown by the caller before the new attempt
                    // starts.
                    sending.value = true; onFailure(null)
                    // Sending is cleared on every result; after a failure the field is enabled
                    // again so the text can be edited and resent.
                    onSend(it) { f -> sending.value = false
                        if (f == null) failed.value = true else onFailure(f) } // a null result is success: the field stays locked
                }
            }
        }
    }
    Row(
        Modifier.fillMaxWidth().heightIn(min = 56.dp).padding(vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(
            imageVector = Icons.Outlined.TrackChanges,
            contentDescription = null,
            tint = Palette.ink,
            modifier = Modifier.size(24.dp),
        )
        Spacer(Modifier.width(12.dp))
        Box(Modifier.weight(1f)) {
            if (text.value.isEmpty()) {
                Text(
                    text = stringResource(R.string.loop_one_priority),
                    fontSize = 17.sp,
                    color = Palette.inkDim,
                )
            }
            BasicTextField(
                value = text.value,
                onValueChange = { text.value = it },
                singleLine = true,
                enabled = !sending.value && !failed.value,
                textStyle = TextStyle(
                    color = Palette.ink,
                    fontSize = 17.sp,
                ),
                cursorBrush = SolidColor(Palette.ink),
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
                keyboardActions = KeyboardActions(onDone = { Taps.submitted("loop.priority"); submit() }),
                modifier = Modifier.fillMaxWidth(),
            )
        }
        // The ellipsis takes precedence; Set appears only when the current text builds a command
        // and the field is not locked.
        if (sending.value) Text("…", fontSize = 16.sp, color = Palette.inkMid)
        else if (!failed.value && LoopWire.setPriority(text.value) != null) {
            Text(
                text = stringResource(R.string.loop_set),
                fontSize = 14.sp,
                fontWeight = FontWeight.SemiBold,
                color = Palette.ground,
                modifier = Modifier
                    .background(Palette.ink, RoundedCornerShape(10.dp))
                    .tapClickable("loop.priority_field", ControlKind.SEND, onClick = { submit() })
                    .padding(horizontal = 12.dp, vertical = 8.dp),
            )
        }
    }
}
