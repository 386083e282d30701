package glass.relay.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ArrowUpward
import androidx.compose.material.icons.outlined.ErrorOutline
import androidx.compose.material.icons.outlined.Mic
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.unit.dp
import glass.relay.app.R
import glass.relay.app.RelayPrefs
import glass.relay.app.attach.AttachmentQueue
import glass.relay.app.telemetry.tapClickable
import glass.relay.bridge.conversation.Composed
import glass.relay.bridge.conversation.ComposerNote
import glass.relay.bridge.day.PhotoRoll
import glass.relay.bridge.steer.ControlKind
import kotlinx.coroutines.delay

// The message composer: the draft field, the attachment and talk controls, and the send button.
@Composable
private fun Composer(
    note: ComposerNote?,
    onSubmit: (String) -> Composed,
    onConsent: (() -> Unit)?,
    attachments: AttachmentQueue?,
) {
    // rememberSaveable keeps the unsent draft across configuration changes, not just
    // recompositions.
    val draft = rememberSaveable { mutableStateOf("") }
    val att = attachments?.state?.collectAsState()?.value
    val pending = att?.pending ?: emptyList()
    // A pasted line waiting for a draft to receive it, and the field that draft lives in, so the
    // keyboard can follow the line.
    val handOver = att?.handedOver
    val draftFocus = remember { FocusRequester() }
    LaunchedEffect(handOver) {
        // Keyed on handOver, so this runs each time a new line is handed over. takeHandedOver is
        // asked only then, and a null result leaves the draft as it is.
        val line = (if (handOver != null) attachments?.takeHandedOver() else null)
            ?: return@LaunchedEffect // Nothing landed; leave the draft, and the keyboard, alone.
        // The new draft is built from both the current text and the line, so text already typed is
        // passed along with it.
        draft.value = PhotoRoll.draft(draft.value, line.line)
        // Wait a moment, then focus the field; focusing fails if the field isn't attached yet.
        delay(450)
        // If focus fails, the draft still holds the line; only the keyboard stays down.
        try {
            draftFocus.requestFocus()
        } catch (e: IllegalStateException) {
        }
    }
    // Pending attachments alone count as something to send. A draft of only spaces does not.
    val hasText = draft.value.isNotBlank() || pending.isNotEmpty()
    val context = LocalContext.current
    // Built once per composer from the first context seen.
    val prefs = remember { RelayPrefs(context) }
    // The flag is copied into state so the "+" updates as soon as markAttachExplained runs,
    // without reading prefs again.
    val explained = remember { mutableStateOf(prefs.attachExplained) }
    // The attach doors; null when there is no attachment queue.
    val doors = attachments?.let { rememberAttachDoors(it) }
    val haptics = LocalHapticFeedback.current
    // A paste that landed: buzz once.
    val landed = att?.landed ?: 0
    // Keyed on the landed count, so each new positive value buzzes once. Zero never does. A count
    // already above zero buzzes once when the composer first appears.
    LaunchedEffect(landed) {
        if (landed > 0) haptics.performHapticFeedback(HapticFeedbackType.LongPress)
    }
    val keyboard = rememberKeyboardAway()
    // Rebuilt only when onSubmit, the draft state or the keyboard handle changes, so the send
    // button and IME action share one stable lambda.
    val send = remember(onSubmit, draft, keyboard) { { submitDraft(onSubmit, keyboard, draft) } }

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(Palette.ground)
            .padding(horizontal = 20.dp, vertical = 8.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // A note about the composer, shown with an error icon above the field.
        if (note != null) {
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                Icon(Icons.Outlined.ErrorOutline, null, Modifier.size(14.dp), Palette.live)
                Text(composerWords(note), color = Palette.live, style = RelayType.meta)
            }
        }
        // Says so when the tray refused an attachment.
        att?.limit?.let { AttachLimitLine(it) }
        // The row appears only when there is a queue and something is waiting in it.
        if (attachments != null && pending.isNotEmpty()) PendingRow(pending, attachments)
        // No start padding when the attach control leads the row; otherwise a 16.dp inset.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(24.dp))
                .background(Palette.surface)
                .padding(start = if (doors != null) 0.dp else 16.dp, end = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The "+" is shown only when there are doors to attach through.
            if (doors != null) {
                AttachButton(explained.value, { markAttachExplained(prefs, explained) }, doors)
            }
            BasicTextField(
                value = draft.value,
                onValueChange = { draft.value = it },
                modifier = Modifier.weight(1f).focusRequester(draftFocus),
                textStyle = RelayType.body.copy(color = Palette.ink),
                keyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.Sentences, imeAction = ImeAction.Send),
                keyboardActions = KeyboardActions(onSend = { if (hasText) send() }),
                maxLines = 5,
                cursorBrush = SolidColor(Palette.ink),
                decorationBox = { inner ->
                    Box(modifier = Modifier.fillMaxWidth().padding(vertical = 12.dp), contentAlignment = Alignment.TopStart) {
                        // The placeholder goes away at the first character, even a space, though
                        // send stays hidden for a blank draft.
                        if (draft.value.isEmpty()) Text(stringResource(R.string.conversation_placeholder), color = Palette.inkDim, style = RelayType.body)
                        inner()
                    }
                },
            )
            // The trailing slot is send when there is something to send, talk when there is not,
            // and a spacer when talk is unavailable.
            if (hasText) {
                val sendLabel = stringResource(R.string.conversation_send)
                Box(
                    modifier = Modifier
                        .size(44.dp)
                        .tapClickable("chat.composer.send", ControlKind.SEND, onClickLabel = sendLabel, role = Role.Button, onClick = send)
                        .semantics { contentDescription = sendLabel },
                    contentAlignment = Alignment.Center,
                ) {
                    Box(
                        modifier = Modifier.size(32.dp).clip(CircleShape).background(Palette.ink),
                        contentAlignment = Alignment.Center,
                    ) { Icon(Icons.Outlined.ArrowUpward, null, Modifier.size(18.dp), Palette.ground) }
                }
            } else if (onConsent != null) {
                // No text yet: the control is talk; send appears once there is something to send.
                val talkLabel = stringResource(R.string.voice_talk)
                Box(
                    modifier = Modifier.size(44.dp).tapClickable("chat.composer.talk", ControlKind.CONSENT, onClickLabel = talkLabel, role = Role.Button, onClick = { onConsent() }).semantics { contentDescription = talkLabel },
                    contentAlignment = Alignment.Center,
                ) { Icon(Icons.Outlined.Mic, null, Modifier.size(22.dp), Palette.ink) }
            } else {
                // The 44.dp height matches the buttons, so the row keeps its height when neither
                // control is shown.
                Spacer(Modifier.size(width = 8.dp, height = 44.dp))
            }
        }
    }
}
