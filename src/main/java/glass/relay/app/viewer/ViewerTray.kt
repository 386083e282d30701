/*
 * Shows a modal bottom sheet that lists the caller's notes and lets the user remove them or send
 * them, while all state stays with the caller. NotesTray only reads `notes` and `sending` and
 * reports actions upward: a removal passes the exact WorkNote, sending passes false for the
 * primary send and true for the as-marked send, and both dismissal and the header close call
 * onDone. The `sending` flag disables both send buttons and swaps the primary label for a spinner,
 * so the caller must clear it when a send ends. TrayRow draws one numbered note with its remove
 * control.
 */
package glass.relay.app.viewer

import androidx.compose.animation.animateContentSize
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.PostAdd
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import glass.relay.app.R
import glass.relay.app.telemetry.TrackScreen
import glass.relay.app.telemetry.tapClickable
import glass.relay.app.ui.EmptyState
import glass.relay.app.ui.Palette
import glass.relay.app.ui.RelayType
import glass.relay.app.ui.reduceMotion
import glass.relay.bridge.steer.ControlKind
import glass.relay.bridge.viewer.ViewerNotes
import glass.relay.bridge.work.WorkNote

/**
 * The NotesTray: a modal sheet listing every placed note with its version and place, each
 * removable, with a primary send and a secondary send of the notes exactly as marked.
 */
@Composable
fun NotesTray(
    notes: List<WorkNote>,
    sending: Boolean,
    onRemove: (WorkNote) -> Unit,
    onSend: (exactlyAsMarked: Boolean) -> Unit,
    onDone: () -> Unit,
) {
    // When reduced motion is on, the size animation is left out, so the sheet jumps to its new
    // height as rows are removed instead of animating.
    val still = reduceMotion()
    TrackScreen("sheet.viewer.tray")
    // Because skipPartiallyExpanded is true, the sheet opens fully and never rests half open; a
    // swipe or scrim tap reaches onDone just like the header close.
    ModalBottomSheet(
        onDismissRequest = onDone,
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
        containerColor = Palette.ground,
    ) {
        // The whole column scrolls, including the send buttons, so with many notes the buttons sit
        // after the last row rather than staying pinned.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .then(if (still) Modifier else Modifier.animateContentSize())
                .verticalScroll(rememberScrollState()),
        ) {
            // The header shows the note count.
            SheetTop(
                pluralStringResource(R.plurals.viewer_notes, notes.size, notes.size),
                onDone,
            )

            // This branch replaces both the rows and the send buttons, so neither onSend call can
            // be made while the list is empty.
            if (notes.isEmpty()) {
                // Empty state when no notes are placed.
                Box(
                    modifier = Modifier.fillMaxWidth().padding(vertical = 32.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    EmptyState(Icons.Outlined.PostAdd, stringResource(R.string.viewer_no_notes))
                }
            } else {
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 20.dp)
                        .padding(top = 8.dp),
                    verticalArrangement = Arrangement.spacedBy(16.dp),
                ) {
                    // Numbered from 1 in list order; each row can be removed.
                    notes.forEachIndexed { index, note ->
                        TrayRow(i = index + 1, note = note, onRemove = { onRemove(note) })
                    }
                }

                // The caption and both send buttons are laid out 8dp apart, below a 24dp gap after
                // the last note row.
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 20.dp)
                        .padding(top = 24.dp, bottom = 16.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    Text(
                        text = stringResource(R.string.viewer_tray_line),
                        modifier = Modifier.fillMaxWidth(),
                        color = Palette.inkMid,
                        style = RelayType.meta,
                        textAlign = TextAlign.Center,
                    )
                    // The primary send calls onSend(false). Since it is disabled while `sending`
                    // is true, a second tap cannot start another send until the caller resets the
                    // flag.
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .heightIn(min = 52.dp)
                            .clip(CircleShape)
                            .background(Palette.ink)
                            .tapClickable(
                                id = "viewer.tray.send", kind = ControlKind.SEND,
                                enabled = !sending, role = Role.Button,
                                onClick = { onSend(false) },
                            ),
                        contentAlignment = Alignment.Center,
                    ) {
                        // The 52dp minimum height keeps the button from shrinking when the text
                        // label is swapped for the 18dp spinner.
                        if (sending) {
                            CircularProgressIndicator(
                                modifier = Modifier.size(18.dp), color = Palette.ground, strokeWidth = 2.dp,
                            )
                        } else {
                            Text(
                                text = stringResource(R.string.viewer_send),
                                color = Palette.ground,
                                style = RelayType.button,
                            )
                        }
                    }
                    // Secondary send of the notes exactly as marked; disabled while a send is in progress.
                    val sendAsIsHint = stringResource(R.string.viewer_send_as_is_hint)
                    // Unlike the primary send, this control passes an accessibility label (the
                    // hint string) to tapClickable, so it carries more than its visible text.
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .heightIn(min = 52.dp)
                            .clip(CircleShape)
                            .background(Palette.lift)
                            .tapClickable(
                                id = "viewer.tray.send_as_is", kind = ControlKind.SEND,
                                enabled = !sending, label = sendAsIsHint, role = Role.Button,
                                onClick = { onSend(true) },
                            ),
                        contentAlignment = Alignment.Center,
                    ) {
                        // The Box has no built-in disabled look, so the text is dimmed to half
                        // alpha during a send to show that the button is inactive.
                        Text(
                            text = stringResource(R.string.viewer_send_as_is),
                            color = Palette.ink.copy(alpha = if (sending) 0.5f else 1f),
                            style = RelayType.button,
                        )
                    }
                }
            }
        }
    }
}

/**
 * `i` is the 1-based position in the current list, not a stable identity. If note 1 is removed,
 * the old note 2 is shown as 1 and is reported as item "1" on its next removal.
 */
@Composable
private fun TrayRow(i: Int, note: WorkNote, onRemove: () -> Unit) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.Top,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // With top alignment, the 2dp top padding lines the 22dp badge up with the first line of
        // the note text.
        Box(
            modifier = Modifier
                .padding(top = 2.dp)
                .size(22.dp)
                .clip(CircleShape)
                .background(Palette.ink),
            contentAlignment = Alignment.Center,
        ) {
            Text(text = "$i", color = Palette.ground, style = RelayType.time.copy(fontWeight = FontWeight.SemiBold))
        }
        // weight(1f) gives the text column all the width left after the badge and the 44dp remove
        // box, so the remove control stays at the right edge. The note words wrap freely, while
        // the meta line is cut to one line.
        Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            Text(text = note.words, color = Palette.ink, style = RelayType.body)
            // Version and place of the note, on one line.
            Text(
                text = "v${note.version} · ${placeText(ViewerNotes.place(note.anchor))}",
                color = Palette.inkMid,
                style = RelayType.meta,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
        // 44dp touch target around the 17dp remove icon.
        val removeLabel = stringResource(R.string.viewer_remove_note)
        // The content description is set on the touch box, and the icon's own description is null,
        // so a screen reader announces the remove action once for the whole 44dp target.
        Box(
            modifier = Modifier
                .size(44.dp)
                .tapClickable(
                    id = "viewer.tray.remove", kind = ControlKind.DELETE, item = "$i",
                    label = removeLabel, role = Role.Button, onClick = onRemove,
                )
                .semantics { contentDescription = removeLabel },
            contentAlignment = Alignment.Center,
        ) {
            // The icon is drawn in the dimmer ink so the remove control stays less prominent than
            // the note text.
            Icon(
                Icons.Outlined.Close, contentDescription = null,
                modifier = Modifier.size(17.dp), tint = Palette.inkDim,
            )
        }
    }
}
