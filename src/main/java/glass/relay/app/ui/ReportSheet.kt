package glass.relay.app.ui

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.background
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Check
import androidx.compose.material3.Icon
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import glass.relay.app.R
import glass.relay.app.telemetry.TrackError
import glass.relay.app.telemetry.TrackScreen
import glass.relay.app.telemetry.tapSelectable
import glass.relay.bridge.report.AiReport
import glass.relay.bridge.report.AiReportOutcome
import glass.relay.bridge.report.AiReportReason
import glass.relay.bridge.report.AiReportSubject
import glass.relay.bridge.steer.ControlKind

import java.util.Locale

import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Sheet for reporting an AI reply: pick a reason, add an optional note, send.
 * On a successful send [onSent] runs; otherwise the sheet shows a failure
 * message and offers to try again. The sheet scrolls and keeps clear of the
 * navigation bar and the keyboard.
 */
@Composable
fun ReportSheet(
    subject: AiReportSubject,
    send: suspend (AiReportSubject, AiReportReason, String) -> AiReportOutcome,
    onSent: () -> Unit,
    onClose: () -> Unit,
) {
    // Opens straight to full height, skipping the half-open state.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    val scope = rememberCoroutineScope()
    // Keyed on subject, so the choice, the note and the sending and failed flags reset whenever a
    // different reply is reported.
    var picked by remember(subject) { mutableStateOf<AiReportReason?>(null) }
    var note by remember(subject) { mutableStateOf("") }
    var sending by remember(subject) { mutableStateOf(false) }
    var failed by remember(subject) { mutableStateOf(false) }

    TrackScreen("sheet.report.report_sheet.title")
    // Dismissal is ignored while a report is being sent.
    ModalBottomSheet(
        onDismissRequest = { if (!sending) onClose() },
        sheetState = sheetState,
        containerColor = Palette.raised,
    ) {
        // The bar and keyboard insets are applied inside the scroll, so the last controls can be
        // scrolled clear of the navigation bar and keyboard.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 20.dp)
                .padding(bottom = 24.dp)
                .navigationBarsPadding()
                .imePadding(),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Text(stringResource(R.string.report_title), color = Palette.ink, style = RelayType.title)
            Text(stringResource(R.string.report_sends), color = Palette.inkMid, style = RelayType.body)
            // One selection group around all reason rows. Each row is labelled
            // with the lowercase enum name rather than the displayed word.
            Column(
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
                modifier = Modifier.selectableGroup(),
            ) {
                // Rows appear in enum declaration order.
                AiReportReason.entries.forEach { reason ->
                    ReasonRow(
                        text = reasonWord(reason),
                        selected = picked == reason,
                        // Rows are disabled while sending.
                        enabled = !sending,
                        label = reason.name.lowercase(Locale.ROOT),
                        onClick = {
                            picked = reason
                            // Picking a reason clears the failure message.
                            failed = false
                        },
                    )
                }
            }
            NoteField(
                text = note,
                enabled = !sending,
                onValueChange = { note = AiReport.clip(it, 2000) },
            )
            if (failed) {
                TrackError("report.failed")
                Text(stringResource(R.string.report_failed), color = Palette.ink, style = RelayType.body)
            }
            PillButton(
                text = stringResource(
                    when {
                        // Sending outranks failed. failed is also cleared when a send starts, so
                        // the two labels never compete.
                        sending -> R.string.report_sending
                        failed -> R.string.report_try_again
                        else -> R.string.report_send
                    },
                ),
                true,
                enabled = picked != null && !sending,
                onClick = {
                    val reason = picked ?: return@PillButton
                    sending = true
                    failed = false
                    scope.launch {
                        // Suspends until the outcome arrives. The sheet cannot be dismissed during
                        // this time, and its rows, note and button stay disabled.
                        val sent = send(subject, reason, note)
                        // Cleared before acting on the outcome, so a failed send leaves the
                        // controls usable again.
                        sending = false
                        // Only Sent closes the flow through onSent. Any other outcome keeps the
                        // reason and note, and the button relabels as try again.
                        if (sent == AiReportOutcome.Sent) onSent() else failed = true
                    }
                },
                id = "report.send",
                kind = ControlKind.SEND,
            )
        }
    }
}

/**
 * Exhaustive over the enum, so a new reason will not compile until it gets a string.
 */
@Composable
private fun reasonWord(reason: AiReportReason): String = stringResource(
    when (reason) {
        AiReportReason.Offensive -> R.string.report_offensive
        AiReportReason.Harmful -> R.string.report_harmful
        AiReportReason.Wrong -> R.string.report_wrong
        AiReportReason.Other -> R.string.report_other
    },
)

/**
 * One reason as a selectable row: its text plus a check mark when selected.
 * The whole row carries the radio-button semantics and a touch target of at
 * least 44dp; single selection comes from the enclosing group.
 */
@Composable
private fun ReasonRow(
    text: String,
    selected: Boolean,
    enabled: Boolean,
    label: String,
    onClick: () -> Unit,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 44.dp)
            .tapSelectable(
                id = "report.reason",
                kind = ControlKind.SET,
                selected = selected,
                item = label,
                enabled = enabled,
                role = Role.RadioButton,
                onClick = onClick,
            )
            .padding(vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The text takes all remaining width, which pins the check mark slot to the row's end.
        Text(text, modifier = Modifier.weight(1f), color = Palette.ink, style = RelayType.body)
        // Fixed 22dp reservation: the row's width must not resize on select.
        Box(Modifier.size(22.dp), contentAlignment = Alignment.Center) {
            if (selected) {
                // No description of its own; the row's selected state already reports the choice.
                Icon(Icons.Outlined.Check, contentDescription = null, tint = Palette.ink, modifier = Modifier.size(20.dp))
            }
        }
    }
}

/**
 * Multi-line note input built on a plain BasicTextField over a rounded
 * surface, with the label word shown as a placeholder while the note is empty.
 */
@Composable
private fun NoteField(text: String, enabled: Boolean, onValueChange: (String) -> Unit) {
    val noteWord = stringResource(R.string.report_note)
    // The surface box has an 88dp minimum height; the content keeps a 12dp
    // inset from its rim.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 88.dp)
            .clip(RoundedCornerShape(10.dp))
            .background(Palette.surface)
            .padding(12.dp),
        contentAlignment = Alignment.TopStart,
    ) {
        // Drawn beneath the field in the same top-start box, and gone after the first character.
        if (text.isEmpty()) {
            // Placeholder: the same word as the field's label.
            Text(noteWord, color = Palette.inkMid, style = RelayType.body)
        }
        // Grows from 3 to 8 visible lines, then scrolls within itself.
        BasicTextField(
            value = text,
            onValueChange = onValueChange,
            // The field is announced by the label word.
            modifier = Modifier
                .fillMaxWidth()
                .semantics { contentDescription = noteWord },
            enabled = enabled,
            singleLine = false,
            minLines = 3,
            maxLines = 8,
            textStyle = RelayType.body.copy(color = Palette.ink),
            cursorBrush = SolidColor(Palette.ink),
        )
    }
}

/**
 * Thank-you line that fades in when [turn] changes to a non-zero value and
 * out after [THANKS_MS]; a new turn restarts the timer.
 */
@Composable
fun ReportThanks(turn: Int, modifier: Modifier = Modifier) {
    // Unkeyed, so visibility carries across turn changes and a restart does not flicker the line
    // off first.
    var visible by remember { mutableStateOf(false) }
    // Keyed on turn. A new turn cancels the pending delay and starts a fresh 2.5 second window, so
    // rapid reports extend the message instead of stacking.
    LaunchedEffect(turn) {
        // Turn 0 starts no timer, so the initial value shows nothing.
        if (turn == 0) return@LaunchedEffect
        visible = true
        delay(THANKS_MS)
        visible = false
    }
    AnimatedVisibility(visible = visible, modifier = modifier, enter = fadeIn(), exit = fadeOut()) {
        Text(
            text = stringResource(R.string.report_thanks),
            color = Palette.inkMid,
            style = RelayType.body.copy(lineHeight = 30.sp),
        )
    }
}

/**
 * How long the thank-you line stays up, in milliseconds: 2.5 seconds.
 */
private const val THANKS_MS = 2_500L
