/*
 * Pill-shaped single-line message input with a circular send button. The draft text lives in
 * saveable state. The keyboard Send action and a tap on the button both run the same submit
 * lambda. That lambda hands the text to onSend and clears the field, but only when the text is not
 * blank and the composer is not locked. Taps on the button are reported through tapClickable with
 * the caller's id and kind.
 */
package glass.relay.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ArrowUpward
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import glass.relay.app.R
import glass.relay.app.telemetry.tapClickable
import glass.relay.bridge.steer.ControlKind

@Composable
fun Composer(
    placeholder: String,
    id: String,
    kind: ControlKind,
    onSend: (String) -> Unit,
    modifier: Modifier = Modifier,
    elevated: Boolean = false,
    locked: Boolean = false,
) {
    // rememberSaveable keeps the draft across configuration changes, so a rotation does not lose
    // typed text.
    var text by rememberSaveable { mutableStateOf("") }
    // Whitespace-only input counts as blank, so "   " hides the placeholder yet still cannot be
    // sent.
    val blank = text.isBlank()
    val submit = {
        if (!blank && !locked) {
            // The text is passed as typed, untrimmed, and onSend runs before the field is cleared.
            onSend(text)
            text = ""
        }
    }
    // RoundedCornerShape(50) is a percentage, so at a 48dp height the ends become full
    // semicircles.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .heightIn(min = 48.dp)
            .clip(RoundedCornerShape(50))
            .background(if (elevated) Palette.lift else Palette.surface)
            .padding(start = 16.dp, end = 4.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // weight(1f) gives the field all the width left after the fixed 44dp send button.
        Box(
            modifier = Modifier.weight(1f),
            contentAlignment = Alignment.CenterStart,
        ) {
            // Placeholder drawn underneath the field while nothing has been typed.
            if (text.isEmpty()) {
                // The placeholder is a separate Text, so it disappears as soon as any character,
                // even a space, is entered.
                Text(placeholder, style = RelayType.body, color = Palette.inkDim, maxLines = 1)
            }
            // The semantics description repeats the placeholder so that accessibility services
            // still announce it when the placeholder Text is hidden.
            BasicTextField(
                value = text,
                onValueChange = { text = it },
                modifier = Modifier
                    .fillMaxWidth()
                    .semantics { contentDescription = placeholder },
                textStyle = RelayType.body.copy(color = Palette.ink),
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Send),
                keyboardActions = KeyboardActions(onSend = { submit() }),
                cursorBrush = SolidColor(Palette.ink),
            )
        }
        // The string is resolved here because stringResource is composable and cannot be called
        // inside the semantics or click lambdas.
        val sendDescription = stringResource(R.string.meet_send)
        // The 44dp touch target is larger than the 36dp visible circle. It is enabled under the
        // same condition that submit checks.
        Box(
            modifier = Modifier
                .size(44.dp)
                .tapClickable(
                    id = id,
                    kind = kind,
                    enabled = !blank && !locked,
                    readDescription = sendDescription,
                    role = Role.Button,
                    onClick = { submit() },
                )
                .semantics { contentDescription = sendDescription },
            contentAlignment = Alignment.Center,
        ) {
            // The circle drops to 40% alpha while the text is blank.
            Box(
                modifier = Modifier
                    .size(36.dp)
                    .clip(CircleShape)
                    .background(Palette.ink)
                    .graphicsLayer { alpha = if (blank) 0.4f else 1f },
                contentAlignment = Alignment.Center,
            ) {
                // A null description avoids announcing the button twice, since the enclosing Box
                // already carries sendDescription.
                Icon(
                    imageVector = Icons.Outlined.ArrowUpward,
                    contentDescription = null,
                    modifier = Modifier.size(18.dp),
                    tint = Palette.ground,
                )
            }
        }
    }
}
