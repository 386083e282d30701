/*
 * Draws the row of live job faces and the dialog used to rename one. WorkFacesRow lays each
 * WorkFace out in a horizontally scrolling row, wraps its WorkFaceView in a clickable that
 * journals the open and calls onPeek, and anchors a per-face dropdown menu to it. Two pieces of
 * state, the face being renamed and the typed name, are held at row level and shared with every
 * face's menu content; a non-null face opens the rename dialog, whose confirm asks WorkPeek.rename
 * for an act and hands any act to actions.send. WorkFaceView draws one face with no image assets:
 * a pane with the app-mark or letter, a state ring, and a state chip. faceSpoken builds the label
 * read aloud for the face.
 */
package glass.relay.app.ui

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Check
import androidx.compose.material.icons.outlined.QuestionMark
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import glass.relay.app.R
import glass.relay.app.telemetry.TrackAlert
import glass.relay.app.telemetry.TrackedTextButton
import glass.relay.app.telemetry.tapCombinedClickable
import glass.relay.bridge.steer.ControlKind
import glass.relay.bridge.work.WorkFace
import glass.relay.bridge.work.WorkJournal
import glass.relay.bridge.work.WorkPeek

/**
 * The live work row. Each face is *drawn* (no assets) around a job's app-mark and names itself.
 * A tap peeks the job; a long-press opens a menu anchored to the face. The row scrolls.
 */

private const val FACE_RING = 58
/**
 * Column width used when the name is shown: 10dp wider than the default 58dp ring, giving the
 * one-line name a little room before it is ellipsized.
 */
private const val FACE_WIDTH = 68

@Composable
fun WorkFacesRow(
    faces: List<WorkFace>,
    selectedId: String?,
    actions: WorkActions,
    onPeek: (WorkFace) -> Unit,
) {
    // The face being renamed, and the name typed for it.
    val renaming = remember { mutableStateOf<WorkFace?>(null) }
    // Both rename states live here, outside the loop, so only one rename dialog can be open for
    // the whole row at a time.
    val newName  = remember { mutableStateOf("") }

    Row(
        modifier = Modifier
            .horizontalScroll(rememberScrollState())      // the row scrolls
            .padding(horizontal = 20.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // Faces are emitted in list order, each followed by its own anchored menu.
        for (face in faces) {
            // Keyed on the face id, so a different face landing in this slot starts with its menu
            // closed rather than inheriting the previous face's open state.
            val menuOpen = remember(face.id) { mutableStateOf(false) }
            // The spoken form: the name and the state word.
            val spoken = faceSpoken(face)
            // Passed as the clickable's label for the action hint, while the spoken name and state
            // are set separately as the content description below.
            val hint = stringResource(R.string.work_opens_this_job)
            // The outer Box holds both the face and its DropdownMenu, so the menu is anchored to
            // this face's position in the row.
            Box(contentAlignment = Alignment.TopStart) {
                Box(
                    Modifier
                        // A tap journals the open and peeks the job; a long-press opens the menu.
                        .tapCombinedClickable(
                            id = "work.face.open",
                            kind = ControlKind.GO,
                            item = face.id,
                            label = hint,
                            role = Role.Button,
                            onLongClick = { menuOpen.value = true },
                            onClick = {
                                journalWork(WorkJournal.Action.FaceOpen,
                                    WorkJournal.fields(WorkJournal.Action.FaceOpen,
                                        "ok", section = section(face)))
                                onPeek(face)
                            },
                        )
                        // The name and the state word.
                        .semantics { contentDescription = spoken },
                ) {
                    // Selection is decided here by comparing ids, so at most one face looks
                    // selected when ids are unique.
                    WorkFaceView(face, selected = face.id == selectedId)
                }

                // Expanded only after a long-press sets menuOpen, and dismissed by clearing it.
                DropdownMenu(
                    expanded = menuOpen.value,
                    onDismissRequest = { menuOpen.value = false },
                    containerColor = Palette.raised,
                ) {
                    // Receives the shared newName and renaming state holders along with this
                    // face's menuOpen, so anything it writes to renaming opens the dialog below.
                    WorkFacesRowDropdownContent(face, menuOpen, actions, newName, renaming)
                }
            }
        }
    }

    // Rename the face being renamed — a text field for the new name.
    val face = renaming.value
    // Read into a local so the dialog and its confirm lambda work with one captured face, even
    // after renaming is cleared.
    if (face != null) {
        // Records that the rename alert was shown, under its own id.
        TrackAlert("work.face.rename")
        // Any dismissal (outside tap, back, cancel) clears renaming, which removes the dialog on
        // the next composition.
        AlertDialog(
            onDismissRequest = { renaming.value = null },
            containerColor = Palette.raised,
            title = { Text(stringResource(R.string.work_rename), color = Palette.ink, style = RelayType.rowTitle) },
            text = {
                Box(
                    Modifier
                        .clip(CircleShape)
                        .background(Palette.surface)
                        .padding(horizontal = 16.dp, vertical = 12.dp),
                ) {
                    // Placeholder: the Box stacks its children, so this hint sits under the empty
                    // field and disappears as soon as any character is typed.
                    if (newName.value.isEmpty()) {
                        Text(stringResource(R.string.work_name), color = Palette.inkDim, style = RelayType.body)
                    }
                    // Single-line field bound directly to newName. The confirm button reads its
                    // current value, without trimming it in this code.
                    BasicTextField(
                        value = newName.value,
                        onValueChange = { newName.value = it },
                        singleLine = true,
                        textStyle = RelayType.body.copy(color = Palette.ink),
                        cursorBrush = SolidColor(Palette.ink),
                    )
                }
            },
            confirmButton = {
                TrackedTextButton(
                    id = "work.face.rename.confirm", kind = ControlKind.SEND, onClick = {
                    val act = WorkPeek.rename(face.id, newName.value)
                    renaming.value = null
                    if (act != null) actions.send(
                        act, "job.${face.id}", WorkJournal.Action.FaceRename,
                        { res -> WorkJournal.fields(WorkJournal.Action.FaceRename, res) },
                    )
                }) { Text(stringResource(R.string.work_rename), color = Palette.ink, style = RelayType.rowTitle) }
            },
            dismissButton = {
                TrackedTextButton(
                    "work.face.rename.cancel", ControlKind.GO, onClick = { renaming.value = null }) { Text(stringResource(R.string.work_rename_cancel), color = Palette.inkMid, style = RelayType.rowTitle) }
            },
        )
    }
}

/** The line saying what the last act did, faded between changes. */
@Composable
fun WorkSaidLine(s: String?) {
    // A null line turns into a zero-size Box instead of nothing, so the old text still fades out
    // over 200ms while the new state fades in.
    AnimatedContent(
        targetState = s,
        label = "work.said",
        transitionSpec = { fadeIn(tween(200)) togetherWith fadeOut(tween(200)) },
    ) { line ->
        if (line != null) Text(line, color = Palette.ink, style = RelayType.meta)
        else Box(Modifier.size(0.dp))
    }
}

/** The journal's section name for a face's shape. */
private fun section(face: WorkFace): String = when (face.shape) {
    // Lowercase section words for the journal's open record; every Shape is covered, so the when
    // needs no else branch.
    WorkFace.Shape.Waiting -> "waiting"
    WorkFace.Shape.Ready   -> "ready"
    WorkFace.Shape.Working -> "working"
}

/** The spoken summary of a face — its name and state word. */
@Composable
fun faceSpoken(face: WorkFace): String {
    // Chooses the localized state word first, so it can be passed as an argument to the spoken
    // format string.
    val state = stringResource(
        when (face.shape) {
            WorkFace.Shape.Waiting -> R.string.work_face_waiting
            WorkFace.Shape.Ready   -> R.string.work_face_ready
            WorkFace.Shape.Working -> R.string.work_face_working
        },
    )
    // Formats the resource with two arguments, name then state; the order the reader hears depends
    // on the format string.
    return stringResource(R.string.work_face_spoken, face.name, state)
}

/**
 * One face, drawn: a circular frame of [ring]dp with the job's mark or letter inside. The frame *is* the
 * state: solid ring = waiting · thin ring = ready · dashed ring that turns = working — paired with a state
 * chip (`?` / `check`). [selected] fills the pane behind the frame. [turns] overrides the face's own
 * turning. [showName] prints the face's name below the frame.
 */
@Composable
fun WorkFaceView(
    face: WorkFace,
    selected: Boolean = false,
    ring: Int = FACE_RING,
    showName: Boolean = true,
    turns: Boolean? = null,
) {
    // All sizes below derive from ring, so a smaller ring shrinks the whole face in proportion.
    val frame = ring.dp
    // With the default ring of 58 the disc is 48dp. A ring of 29 gives 24dp. The mark is then
    // drawn at half the disc (24dp at default) and the letter at 0.42 of it (about 20.2sp).
    val hub = ring * 48f / FACE_RING          // the icon disc scales with the ring
    val ink = Palette.ink
    val inkMid = Palette.inkMid
    val inkDim = Palette.inkDim
    val ground = Palette.ground
    // Colours are read into locals before the Canvas, so the draw lambda captures plain values.
    Column(
        modifier = Modifier
            .width(if (showName) FACE_WIDTH.dp else frame)   // without the name, the frame's width suffices
            .clearAndSetSemantics { },   // the clickable around the face carries its label
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Top,
    ) {
        // The frame Box is square at ring size; pane, ring and chip are stacked inside it in
        // declaration order, so later children paint on top.
        Box(contentAlignment = Alignment.Center, modifier = Modifier.size(frame)) {
            // The selection cue: the pane behind the frame — selected reads as *filled*.
            if (selected) {
                // Full-frame disc in the same surface colour as the pane, which makes the gap
                // between pane and ring look filled when selected.
                Box(Modifier.fillMaxSize().clip(CircleShape).background(Palette.surface))
            }
            // The pane itself — the job's app-mark, or its letter.
            Box(
                modifier = Modifier
                    .size(hub.dp)
                    .clip(CircleShape)
                    .background(Palette.surface),
                contentAlignment = Alignment.Center,
            ) {
                // Falls back to the letter whenever appMarkDraws reports that the mark can't be
                // drawn.
                if (appMarkDraws(face.mark)) {
                    AppMarkTile(face.mark, size = (hub * 0.5f).dp)
                } else {
                    // No drawable mark: the face's letter instead.
                    Text(
                        face.letter,
                        style = RelayType.rowTitle.copy(fontSize = (hub * 0.42f).sp),
                        color = ink,
                    )
                }
            }
            // The state ring — drawn over the pane.
            when (face.shape) {
                // Waiting and Ready differ only in stroke width, 2dp against 1.25dp; the chip icon
                // tells them apart as well.
                WorkFace.Shape.Waiting -> Box(
                    Modifier.fillMaxSize().border(2.dp, ink, CircleShape),
                )
                WorkFace.Shape.Ready -> Box(
                    Modifier.fillMaxSize().border(1.25.dp, ink, CircleShape),
                )
                // Working has no chip, so the dashed ring and its arc carry the whole state.
                WorkFace.Shape.Working -> {
                    // Turns only while the face turns and motion isn't reduced; [turns] overrides
                    // the face's own value.
                    val turning = turns ?: face.turns
                    // Even if turning is true, reduced motion keeps the angle at 0. The arc still
                    // fades in, because fill depends on turning alone.
                    val spinning = turning && !reduceMotion()
                    // One full turn every 2000ms at constant speed. Restarting from 360 back to 0
                    // is seamless, since both angles look the same.
                    val angle = if (spinning) {
                        rememberInfiniteTransition(label = "face")
                            .animateFloat(
                                0f, 360f,
                                animationSpec = infiniteRepeatable(tween(2000, easing = LinearEasing), RepeatMode.Restart),
                                label = "turn",
                            ).value
                    } else 0f
                    // The quarter arc fades in while the face turns.
                    val fill by animateFloatAsState(
                        if (turning) 1f else 0f,
                        animationSpec = tween(200, easing = FastOutSlowInEasing),
                        label = "arc",
                    )
                    // Rotating the whole canvas turns the dots and the quarter arc together.
                    Canvas(Modifier.fillMaxSize().rotate(angle)) {
                        // Stroke width in pixels for both the dots and the arc.
                        val stroke = 2.dp.toPx()
                        // Subtracting the stroke keeps the round-capped stroke inside the frame.
                        // With the default 58dp ring the diameter is 56dp.
                        val dia = size.minDimension - stroke
                        // Dashes of 0.1dp with 5.2dp gaps and round 2dp caps draw as dots. At the
                        // default size the circumference is about 176dp, so the 5.3dp period gives
                        // roughly 33 dots.
                        drawCircle(
                            color = inkDim, radius = dia / 2f,
                            style = Stroke(stroke, cap = StrokeCap.Round,
                                pathEffect = PathEffect.dashPathEffect(floatArrayOf(0.1f.dp.toPx(), 5.2f.dp.toPx()), 0f)),
                        )
                        // Skips the arc entirely while it is fully faded out.
                        if (fill > 0f) {
                            // The arc starts at 12 o'clock and sweeps a quarter clockwise.
                            // Offsetting by half the stroke with size dia puts it on the same
                            // circle as the dots, and its alpha scales from 0 up to inkMid's own
                            // alpha as fill rises.
                            drawArc(
                                color = inkMid.copy(alpha = inkMid.alpha * fill),
                                startAngle = -90f, sweepAngle = 90f, useCenter = false,
                                topLeft = Offset(stroke / 2f, stroke / 2f), size = Size(dia, dia),
                                style = Stroke(stroke, cap = StrokeCap.Round),
                            )
                        }
                    }
                }
            }
            // The state chip — bottom-right of the frame.
            if (face.shape != WorkFace.Shape.Working) {
                // Chip size at default ring: 58 × 0.38 + 6 ≈ 28dp, pushed 2dp past the
                // bottom-right corner. The 3dp ground padding between two clips forms an outline
                // around the inner ink disc.
                Box(
                    modifier = Modifier
                        .align(Alignment.BottomEnd)
                        .offset(2.dp, 2.dp)
                        .size((ring * 0.38f + 6).dp)
                        .clip(CircleShape)
                        .background(ground)
                        .padding(3.dp)
                        .clip(CircleShape)
                        .background(ink),
                    contentAlignment = Alignment.Center,
                ) {
                    // Question mark for Waiting and check for Ready; the icon is about 12.2dp at
                    // the default ring. It has no description of its own, since the parent's
                    // semantics are cleared.
                    Icon(
                        if (face.shape == WorkFace.Shape.Waiting) Icons.Outlined.QuestionMark else Icons.Outlined.Check,
                        contentDescription = null,
                        modifier = Modifier.size((ring * 0.21f).dp),
                        tint = ground,
                    )
                }
            }
        }
        // The face's name, on one line.
        if (showName) {
            // A Working face's name is drawn in inkMid, dimmer than the other states, and is cut
            // with an ellipsis at the column width.
            Text(
                text = face.name,
                style = RelayType.meta.copy(fontWeight = FontWeight.Medium),
                color = if (face.shape == WorkFace.Shape.Working) Palette.inkMid else ink,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.padding(top = 6.dp),
            )
        }
    }
}
