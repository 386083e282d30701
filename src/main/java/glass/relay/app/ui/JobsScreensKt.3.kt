package glass.relay.app.ui

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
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
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ArrowUpward
import androidx.compose.material.icons.outlined.Stop
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import glass.relay.app.R
import glass.relay.app.telemetry.tapClickable
import glass.relay.bridge.jobs.AgentSession
import glass.relay.bridge.jobs.JobNote
import glass.relay.bridge.jobs.SessionPage
import glass.relay.bridge.jobs.SessionRequest
import glass.relay.bridge.steer.ControlKind

@Composable
@Suppress("LongParameterList")
private fun JobFoot(
    session: AgentSession,
    page: SessionPage,
    note: JobNote?,
    sending: Boolean,
    questionEnabled: Boolean,
    showApprovals: Boolean,
    onStop: () -> Unit,
    onSend: (String) -> Unit,
    onAnswer: (SessionRequest, String, String) -> Unit,
    onRetry: () -> Unit,
    maxHeight: Dp = Dp.Unspecified,
    onApprovalToggle: (Boolean, (Boolean) -> Unit) -> Unit,
) {
    val foot = page.foot
    // A page with a problem never offers stop, even when the session could be interrupted.
    val canStop = session.canInterrupt && page.problem == null
    // The draft and the last-sent line belong to one job: keyed by the row id, they reset when the
    // job changes. The draft is saveable so it survives a configuration change; the sent line is a
    // short-lived ack and stays in plain `remember`.
    val rowID = session.rowID
    val draft = rememberSaveable(rowID) { mutableStateOf("") }
    val sent = remember(rowID) { mutableStateOf<String?>(null) }

    // The send ack: once the note reports delivered or queued, clear the draft if it still holds the
    // sent text, and forget the sent text. A failure keeps both.
    LaunchedEffect(note) {
        if (note == JobNote.Delivered || note == JobNote.Queued) {
            // The draft is cleared only while it still equals the text that was sent, so anything
            // typed after pressing send survives the ack. The effect is keyed on the note, so the
            // same note arriving twice in a row does not run it again.
            if (draft.value == sent.value) draft.value = ""
            // The sent text is forgotten even when the draft was edited, so a later ack cannot
            // clear the newer draft.
            sent.value = null
        }
    }

    // The approval setting the user just tapped, held until the session reports the same setting.
    val approveTapped = remember(rowID) { mutableStateOf<Boolean?>(null) }
    LaunchedEffect(session.approvePermissions) {
        // The tapped value stands in for the session's value until the session reports the same
        // setting. A mismatch leaves it in place until the toggle callback reports failure.
        if (session.approvePermissions == approveTapped.value) approveTapped.value = null
    }
    val composerTone = foot == SessionPage.Foot.Composer
    // Only the first pending request is shown.
    val request = session.pending.firstOrNull()
    Column(
        modifier =
            Modifier
                .fillMaxWidth()
                .background(Palette.ground)
                .padding(horizontal = 20.dp, vertical = 12.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        // Held flush to the leading edge.
        horizontalAlignment = Alignment.Start,
    ) {
        if (request != null) {
            QuestionCard(request, session, questionEnabled, maxHeight, onAnswer)
        }
        // The note on the user's last message, faded in and out below the pending question.
        AnimatedVisibility(visible = note != null, enter = fadeIn(), exit = fadeOut()) {
            note?.let { JobNoteLine(it, noteText(it)) }
        }
        when (foot) {
            // The problem line appears only when the page actually holds a problem; otherwise this
            // foot renders nothing.
            SessionPage.Foot.Problem -> page.problem?.let { SessionProblem(it, true, onRetry) }
            is SessionPage.Foot.ReadOnly ->
                Text(
                    text = sessionLineText(foot.line),
                    style = RelayType.meta,
                    color = Palette.inkMid,
                    modifier = Modifier.fillMaxWidth(),
                )
            else -> {}
        }
        // Approval settings, shown only where the user steers (composer) and only when the session
        // offers supervision.
        if (showApprovals && composerTone && session.offersSupervision) {
            ApprovalsRow(
                session,
                approveTapped.value,
            ) { approve ->
                approveTapped.value = approve
                // On failure the tapped value is dropped and the row falls back to the session's
                // setting. On success it stays until the effect above sees the session agree.
                onApprovalToggle(approve) { ok -> if (!ok) approveTapped.value = null }
            }
        }
        // The stop button and the composer row.
        if (composerTone || canStop) {
            Row(
                modifier = Modifier,
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Bottom,
            ) {
                if (canStop) {
                    val stopLabel = stringResource(R.string.session_stop)
                    Box(
                        modifier =
                            Modifier
                                .size(44.dp)
                                .clip(CircleShape)
                                .background(Palette.surface)
                                .tapClickable(
                                    tag = "session.stop",
                                    kind = ControlKind.DELETE,
                                    contentDescription = stopLabel,
                                    role = Role.Button,
                                    onClick = onStop,
                                ).semantics { contentDescription = stopLabel },
                        contentAlignment = Alignment.Center,
                    ) {
                        // The icon carries no description because the surrounding box already
                        // carries the stop label.
                        Icon(
                            imageVector = Icons.Outlined.Stop,
                            contentDescription = null,
                            modifier = Modifier.size(18.dp),
                            tint = Palette.inkMid,
                        )
                    }
                }
                if (composerTone) {
                    // The draft field, growing to at most five lines.
                    Box(
                        modifier =
                            Modifier
                                .weight(1f)
                                .clip(RoundedCornerShape(22.dp))
                                .background(Palette.surface)
                                .padding(horizontal = 16.dp, vertical = 12.dp),
                        contentAlignment = Alignment.TopStart,
                    ) {
                        // The placeholder is drawn beneath the field in the same box and shows
                        // only on an empty draft. A whitespace-only draft hides it and still
                        // cannot be sent.
                        if (draft.value.isEmpty()) {
                            Text(stringResource(R.string.job_send_to), style = RelayType.body, color = Palette.inkDim)
                        }
                        BasicTextField(
                            value = draft.value,
                            onValueChange = { draft.value = it },
                            modifier = Modifier.fillMaxWidth(),
                            textStyle = RelayType.body.copy(color = Palette.ink),
                            maxLines = 5,
                            cursorBrush = SolidColor(Palette.ink),
                        )
                    }
                    // Send: filled while a draft can be sent or a send is in flight, with a spinner
                    // while sending.
                    val canSend = !sending && draft.value.isNotBlank()
                    // The label switches while sending so the in-flight state is announced.
                    val sendLabel = stringResource(if (sending) R.string.session_sending else R.string.job_send)
                    Box(
                        modifier =
                            Modifier
                                .size(44.dp)
                                .clip(CircleShape)
                                .background(if (canSend || sending) Palette.ink else Palette.surface)
                                .tapClickable(
                                    tag = "session.send",
                                    kind = ControlKind.SEND,
                                    enabled = canSend,
                                    contentDescription = sendLabel,
                                    role = Role.Button,
                                ) {
                                    val text = draft.value
                                    // The exact text is recorded before onSend, so the ack effect
                                    // can tell whether the draft still holds what was sent.
                                    sent.value = text
                                    onSend(text)
                                }.semantics { contentDescription = sendLabel },
                        contentAlignment = Alignment.Center,
                    ) {
                        if (sending) {
                            CircularProgressIndicator(
                                modifier = Modifier.size(18.dp),
                                color = Palette.ground,
                                strokeWidth = 2.dp,
                            )
                        } else {
                            // Unlabelled for the same reason: the box holds the send label. The
                            // tint contrasts with the fill, light on dark when sendable, dim on
                            // the plain surface otherwise.
                            Icon(
                                imageVector = Icons.Outlined.ArrowUpward,
                                contentDescription = null,
                                modifier = Modifier.size(18.dp),
                                tint = if (canSend) Palette.ground else Palette.inkDim,
                            )
                        }
                    }
                } else {
                    // Without a composer the spacer takes the remaining width, so the stop button
                    // sits on its own at the start.
                    Spacer(Modifier.weight(1f))
                }
            }
        }
    }
}
