/*
 * Draws the marking layer over a viewer page and collects a note about the place that was marked.
 * MarkLayer reads a ViewerStage to paint the frozen frame, the stroke in progress, the current
 * spot, ringed pin areas and numbered pin pills; when it takes pointer input, it sorts each
 * gesture into a stroke or a tap and hands it to the caller. Stroke points are kept in dp and
 * multiplied by density only when drawn, while rects are page fractions scaled to the layer size.
 * NoteField takes the note's words from typing or from held dictation through HoldMic, and
 * placeText labels the place the note refers to. uploadNoteSnapshot encodes a bitmap, sends it in
 * chunks over the hub's link and returns the new attachment id.
 */
package glass.relay.app.viewer

import android.graphics.Bitmap
import android.graphics.RectF
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.Mic
import androidx.compose.material.icons.outlined.PostAdd
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.layout
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.onClick
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.dp
import glass.relay.app.R
import glass.relay.app.conversation.ConversationHub
import glass.relay.app.telemetry.TrackScreen
import glass.relay.app.telemetry.tapClickable
import glass.relay.app.telemetry.tapped
import glass.relay.app.ui.Palette
import glass.relay.app.ui.RelayType
import glass.relay.bridge.attach.Attachment
import glass.relay.bridge.attach.ChunkSource
import glass.relay.bridge.attach.LinkUpload
import glass.relay.bridge.attach.UploadException
import glass.relay.bridge.attach.UploadFrames
import glass.relay.bridge.design.Appearance
import glass.relay.bridge.steer.ControlKind
import glass.relay.bridge.viewer.NotePlace
import glass.relay.bridge.viewer.NoteSpot
import glass.relay.bridge.viewer.ViewerNotes
import glass.relay.bridge.work.WorkRect
import java.security.SecureRandom
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

/** The ink colour of the light appearance, fully opaque. */
@Composable
internal fun lightInk(): Color = Color(Appearance.LIGHT.tokens.ink.or(0xFF000000.toInt()))

/**
 * The marking layer drawn over the viewer page: the frozen frame while marking,
 * the stroke in flight, the current spot and the numbered pins. With [pointer]
 * set it also takes strokes and taps.
 */
@Composable
internal fun MarkLayer(
    stage: ViewerStage,
    pointer: Boolean,
    lightScheme: Boolean,
    onStroke: (List<Offset>) -> Unit,
    onTap: (Offset) -> Unit,
) {
    // Ink follows the viewer's surface scheme rather than the app theme.
    val ink = if (lightScheme) darkInk() else Palette.ink
    // Used as the paper colour of the pin pills, so pills show this colour on an ink background.
    val recessed = if (lightScheme) lightInk() else Palette.ground
    val density = LocalDensity.current.density
    // Holds the points of the stroke being drawn so the Canvas redraws as the finger moves; each
    // finished gesture sets it back to empty.
    val live = remember { mutableStateOf(listOf<Offset>()) }
    // The pointerInput(Unit) block is started once and never restarted, so it reads the callbacks
    // through updated state to always call the latest ones.
    val strokeHandler = rememberUpdatedState(onStroke)
    val tapHandler = rememberUpdatedState(onTap)
    if (stage.marking) TrackScreen("viewer.mark")
    Box(
        modifier = Modifier
            .fillMaxSize()
            .then(
                if (pointer) Modifier.pointerInput(Unit) {
                    // The slop is in pixels because it is compared with raw pointer positions,
                    // before they are divided by density.
                    val slop = 6.dp.toPx()
                    // A drag past the slop becomes a stroke; anything shorter is a tap.
                    // Points are kept in dp and scaled by density when drawn.
                    awaitEachGesture {
                        // Positions arrive in pixels and are stored divided by density; at density
                        // 2.5, a press at (250, 500) px is kept as (100, 200).
                        val down = awaitFirstDown()
                        val points = mutableListOf(down.position / density)
                        var moved = false
                        while (true) {
                            // Only the first pointer is followed; if its change no longer appears
                            // in an event, the gesture ends as if lifted.
                            val change = awaitPointerEvent().changes.firstOrNull { it.id == down.id } ?: break
                            if (!change.pressed) break
                            // Once set, moved stays true, so a drag that returns inside the slop
                            // still ends as a stroke.
                            if (!moved && (change.position - down.position).getDistance() > slop) moved = true
                            if (moved) {
                                // Changes are consumed only after the slop is passed, so a short
                                // press is not taken from other handlers while it could still be a
                                // tap.
                                change.consume()
                                points += change.position / density
                                // A fresh copy is assigned because putting the same list instance
                                // back would not count as a state change and would not trigger a
                                // redraw.
                                live.value = points.toList()
                            }
                        }
                        // A tap reports where the finger went down, not where it lifted.
                        if (moved) strokeHandler.value(points.toList()) else tapHandler.value(down.position / density)
                        live.value = emptyList()
                    }
                } else {
                    Modifier
                },
            ),
    ) {
        // The frozen frame is shown only while marking and is stretched to fill the layer.
        stage.frozen?.let {
            if (stage.marking) {
                Image(it.asImageBitmap(), null, Modifier.fillMaxSize(), contentScale = ContentScale.FillBounds)
            }
        }
        // Hiding marks skips the Canvas and the pills, but a frozen frame is still drawn above
        // this check.
        if (stage.hidesMarks) return@Box
        // A stroke held by the stage takes precedence, and the live stroke is drawn only while the
        // stage has none.
        val inFlight = stage.stroke.ifEmpty { live.value }
        Canvas(Modifier.fillMaxSize()) {
            val width = 2.5.dp.toPx()
            // A path needs at least two points, so a single point draws nothing.
            if (inFlight.size > 1) {
                val path = Path().apply {
                    moveTo(inFlight[0].x * density, inFlight[0].y * density)
                    inFlight.drop(1).forEach { lineTo(it.x * density, it.y * density) }
                }
                drawPath(path, ink, style = Stroke(width, cap = StrokeCap.Round, join = StrokeJoin.Round))
            }
            stage.spot?.let { spot ->
                when {
                    // When a spot has both a rect and a point, only the rect ring is drawn.
                    spot.rect != null -> ring(spot.rect, ink, width)
                    spot.point != null -> {
                        // A point spot is drawn as a circle with a 14dp radius, with the point
                        // converted from dp to pixels.
                        drawCircle(ink, 14.dp.toPx(), spot.point * density, style = Stroke(width))
                    }
                }
            }
            // Pins without a rect get no ring here but can still get a pill below.
            stage.pins.forEach { it.rect?.let { r -> ring(r, ink, width) } }
        }
        // Numbered pills above the marks they label, with ink and paper reversed.
        val size = stage.size
        // Each pill is anchored at the pin's point, or else at the centre of its rect; pins with
        // neither get no pill.
        stage.pins.forEach { pin ->
            val at = pin.point ?: pin.rect?.let {
                // Rect fractions scale by the stage size; for x 0.2 and w 0.2 on a width of 400,
                // the centre x is (0.2 + 0.1) × 400 = 120.
                Offset(((it.x + it.w / 2) * size.width).toFloat(), ((it.y + it.h / 2) * size.height).toFloat())
            } ?: return@forEach
            // The pill sits 28 above its anchor, at least 24 from the top, and x is clamped
            // between 90 and width − 90; an anchor x of 40 becomes 90, and an anchor y of 30
            // becomes 24.
            PinPill(pin, ink, recessed, Modifier.centredAt(min(max(at.x, 90f), size.width - 90f), max(at.y - 28f, 24f)))
        }
    }
}

/**
 * Draws an oval rather than a rectangle inside the padded frame.
 */
private fun DrawScope.ring(rect: WorkRect, ink: Color, width: Float) {
    // Padding is 8dp across and 6dp down, and the rect is scaled by the draw area in pixels.
    val frame = ringFrame(rect, size.width, size.height, 8.dp.toPx(), 6.dp.toPx())
    // Each side is at least 24dp, centred on the frame, so tiny rects still get a visible ring; at
    // density 2, a 10 px wide frame becomes 48 px wide.
    val w = maxOf(frame.width(), 24.dp.toPx())
    val h = maxOf(frame.height(), 24.dp.toPx())
    drawOval(
        ink,
        Offset(frame.centerX() - w / 2, frame.centerY() - h / 2),
        Size(w, h),
        style = Stroke(width, cap = StrokeCap.Round),
    )
}

/**
 * The ring drawn around a leaf's rect: page fractions scaled to pixels and
 * grown by [padX] and [padY] so the stroke clears the content.
 */
internal fun ringFrame(rect: WorkRect, width: Float, height: Float, padX: Float, padY: Float): RectF =
    RectF(
        (rect.x * width).toFloat() - padX,
        (rect.y * height).toFloat() - padY,
        ((rect.x + rect.w) * width).toFloat() + padX,
        ((rect.y + rect.h) * height).toFloat() + padY,
    )

/**
 * Reports a 0×0 size so pills take no layout space, and places the pill so its centre sits at (x,
 * y) taken as dp; at density 2, x 100 gives 200 px, and a 160 px wide pill starts at 120.
 */
private fun Modifier.centredAt(x: Float, y: Float): Modifier = layout { measurable, _ ->
    // Pills are capped at 220dp wide.
    val placeable = measurable.measure(Constraints(maxWidth = 220.dp.roundToPx()))
    // The incoming constraints are ignored, so the width cap above is the only limit on the pill.
    layout(0, 0) { placeable.place((x.dp.toPx() - placeable.width / 2f).roundToInt(), (y.dp.toPx() - placeable.height / 2f).roundToInt()) }
}

/**
 * Draws the pin number in a paper-coloured circle with ink text, followed by its words in paper on
 * the ink pill.
 */
@Composable
private fun PinPill(pin: ViewerPin, ink: Color, paper: Color, modifier: Modifier) {
    Row(
        modifier
            .clip(CircleShape)
            .background(ink)
            .padding(start = 7.dp, top = 7.dp, end = 12.dp, bottom = 7.dp)
            .semantics(mergeDescendants = true) {},
        horizontalArrangement = Arrangement.spacedBy(7.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            Modifier.size(20.dp).clip(CircleShape).background(paper),
            contentAlignment = Alignment.Center,
        ) { Text(pin.number.toString(), color = ink, style = RelayType.time.copy(fontWeight = FontWeight.SemiBold)) }
        // Together with the 220dp width cap, long pin words are cut to one line with an ellipsis.
        Text(pin.words, color = paper, style = RelayType.meta.copy(fontWeight = FontWeight.Medium), maxLines = 1, overflow = TextOverflow.Ellipsis)
    }
}

/**
 * The note field for a marked area: the place it refers to, a cancel button,
 * the text field with an optional hold-to-dictate mic, and the save pill.
 */
@Composable
internal fun NoteField(
    words: String,
    onWords: (String) -> Unit,
    place: String,
    busy: Boolean,
    dictation: HeldDictation,
    showVoice: Boolean,
    voiceHeld: Boolean,
    onHold: () -> Unit,
    onRelease: () -> Unit,
    onSave: () -> Unit,
    onCancel: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Ties the one-off focus request below to the text field.
    val focusRequester = remember { FocusRequester() }
    // Focus the field unless the mic is already in use.
    LaunchedEffect(Unit) {
        // This runs once when the field enters composition, and runCatching keeps a failed focus
        // request from ending the composition.
        if (!voiceHeld && !dictation.listening) runCatching { focusRequester.requestFocus() }
    }
    // Dictated words go into the field as they arrive.
    LaunchedEffect(dictation.heard) {
        // Keyed on the heard text, so it runs on every update and replaces the whole field with
        // the latest heard text while listening.
        if (dictation.listening && dictation.heard.isNotEmpty()) onWords(dictation.heard)
    }
    Column(
        modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(24.dp))
            .background(Palette.surface)
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Row(Modifier.fillMaxWidth().padding(bottom = 0.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Icon(Icons.Outlined.PostAdd, null, Modifier.size(17.dp), tint = Palette.inkMid)
            Text(place, Modifier.weight(1f), color = Palette.inkMid, style = RelayType.meta, maxLines = 1, overflow = TextOverflow.Ellipsis)
            // Closes this note without saving.
            val cancelLabel = stringResource(R.string.viewer_cancel)
            // The cancel target is 44dp square around a 17dp icon, and its label is given both to
            // tapClickable and to the semantics description.
            Box(
                Modifier.size(44.dp).tapClickable("viewer.note.cancel", ControlKind.GO, label = cancelLabel, role = Role.Button, onClick = onCancel)
                    .semantics { contentDescription = cancelLabel },
                contentAlignment = Alignment.Center,
            ) { Icon(Icons.Outlined.Close, null, Modifier.size(17.dp), tint = Palette.inkDim) }
        }
        Row(verticalAlignment = Alignment.Bottom, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // The hint changes to its listening text while dictation runs.
            val fieldHint = stringResource(if (dictation.listening) R.string.viewer_listening else R.string.viewer_say_or_type)
            BasicTextField(
                value = words,
                onValueChange = onWords,
                textStyle = RelayType.body.copy(color = Palette.ink),
                cursorBrush = SolidColor(Palette.ink),
                maxLines = 4,
                modifier = Modifier.weight(1f).focusRequester(focusRequester),
                decorationBox = { inner ->
                    Box(
                        Modifier.clip(RoundedCornerShape(22.dp)).background(Palette.lift).padding(horizontal = 16.dp, vertical = 12.dp),
                        contentAlignment = Alignment.TopStart,
                    ) {
                        // The hint shows only while the field is empty and sits in the same box
                        // under the editable text.
                        if (words.isEmpty()) Text(fieldHint, color = Palette.inkDim, style = RelayType.body)
                        inner()
                    }
                },
            )
            if (showVoice) {
                HoldMic(dictation.listening, Palette.lift, "viewer.mark.mic", onHold, onRelease)
            }
            // Saving is allowed only when the pill is not busy and the words are not blank, so
            // text made only of spaces cannot be saved.
            SavePill(busy, !busy && words.isNotBlank(), onSave)
        }
        // A dictation refusal, if any, is explained below the field.
        dictation.refusal?.let {
            Text(dictationRefusal(it), color = Palette.inkMid, style = RelayType.meta)
        }
    }
}

@Composable
private fun SavePill(busy: Boolean, enabled: Boolean, onSubmit: () -> Unit) {
    Box(
        Modifier
            .heightIn(min = 44.dp)
            .clip(CircleShape)
            .background(Palette.ink)
            .tapClickable("viewer.note.save", ControlKind.SEND, enabled = enabled, role = Role.Button, onClick = onSubmit)
            .padding(horizontal = 16.dp),
        contentAlignment = Alignment.Center,
    ) {
        // While busy, a spinner replaces the label; when disabled, the label is drawn at half
        // opacity.
        if (busy) CircularProgressIndicator(Modifier.size(18.dp), color = Palette.ground, strokeWidth = 2.dp)
        else Text(stringResource(R.string.viewer_save), color = Palette.ground.copy(alpha = if (enabled) 1f else 0.5f), style = RelayType.button)
    }
}

/** A dictation hold target: press and hold to dictate, let go to stop. */
@Composable
internal fun HoldMic(
    listening: Boolean,
    lift: Color,
    id: String,
    onHold: () -> Unit,
    onRelease: () -> Unit,
    ink: Color = Palette.ink,
    size: Int = 44,
    dim: Boolean = false,
    contentDescription: String = stringResource(R.string.viewer_hold_to_say),
    subtle: Boolean = false,
    clickLabel: String? = null,
) {
    // The gesture block is started once, so the callbacks and the listening flag are read through
    // updated state to use the latest values.
    val hold = rememberUpdatedState(onHold)
    val release = rememberUpdatedState(onRelease)
    val holding = rememberUpdatedState(listening)
    Box(
        Modifier
            .size(size.dp)
            .clip(CircleShape)
            .background(if (listening && !subtle) Palette.live else lift)
            .pointerInput(Unit) {
                // Each press calls hold at once, then waits for the finger to lift; release is
                // called whether the gesture lifts or is cancelled, since a null result still
                // reaches the release call.
                awaitEachGesture {
                    awaitFirstDown().consume()
                    // tapped wraps the hold call, and the function it returns is invoked at once.
                    tapped(id, ControlKind.CONSENT) { hold.value() }.invoke()
                    waitForUpOrCancellation()?.consume()
                    release.value()
                }
            }
            .semantics(mergeDescendants = false) {
                this.contentDescription = contentDescription
                role = Role.Button
                // Without a pointer, a click toggles between holding and releasing.
                onClick(label = clickLabel ?: contentDescription) {
                    // The click toggles based on the listening value from the latest composition:
                    // release if listening, otherwise hold.
                    tapped(id, ControlKind.CONSENT) { if (holding.value) release.value() else hold.value() }.invoke()
                    // Returning true reports the click as handled.
                    true
                }
            },
        contentAlignment = Alignment.Center,
    ) {
        Icon(
            Icons.Outlined.Mic, null, Modifier.size(18.dp),
            tint = when {
                listening && subtle -> Palette.live
                // In normal mode, a listening mic is drawn on the live background, so the icon
                // switches to the ground colour.
                listening -> Palette.ground
                dim -> Palette.inkDim
                else -> ink
            },
        )
    }
}

/** Describes where a note is placed, prefixed by its file when there is one. */
@Composable
internal fun placeText(place: NotePlace): String {
    val spot = spotText(place.spot)
    // For a file "report.pdf" and a page spot, this gives "report.pdf · " followed by the page
    // text.
    return if (place.file != null) "${place.file} · $spot" else spot
}

/**
 * Each note spot kind maps to a localized phrase; quoted words, and cells without a sheet, are
 * shown as they are.
 */
@Composable
private fun spotText(spot: NoteSpot): String = when (spot) {
    is NoteSpot.Quoted -> spot.words
    NoteSpot.PartOfPage -> stringResource(R.string.viewer_part_of_page)
    is NoteSpot.AreaAt -> stringResource(R.string.viewer_area_at, spot.clock)
    NoteSpot.Area -> stringResource(R.string.viewer_an_area)
    is NoteSpot.Page -> if (spot.quoted != null) stringResource(R.string.viewer_page_said, spot.n, spot.quoted) else stringResource(R.string.viewer_page, spot.n)
    is NoteSpot.Slide -> stringResource(R.string.viewer_slide, spot.n)
    is NoteSpot.Cells -> if (spot.sheet != null) stringResource(R.string.viewer_cells_on, spot.range, spot.sheet) else spot.range
    is NoteSpot.FromTo -> stringResource(R.string.viewer_from_to, spot.from, spot.to)
    is NoteSpot.At -> stringResource(R.string.viewer_at, spot.clock)
    // Field ids other than the four known ones are shown as the raw id.
    NoteSpot.Sentence -> stringResource(R.string.viewer_a_sentence)
    is NoteSpot.Field -> when (spot.id) {
        "cancel" -> stringResource(R.string.viewer_cancel_rules)
        "when" -> stringResource(R.string.viewer_when)
        "price" -> stringResource(R.string.viewer_price)
        "where" -> stringResource(R.string.viewer_where)
        else -> spot.id
    }
    NoteSpot.Line -> stringResource(R.string.viewer_a_line)
    is NoteSpot.CodeLine -> stringResource(R.string.viewer_code_line, spot.file, spot.line)
    NoteSpot.OnScreen -> stringResource(R.string.viewer_on_screen_spot)
}

/**
 * Uploads the snapshot a note carries and returns its attachment id.
 * Throws [UploadException] when there is no link or no picture to send.
 */
internal suspend fun ConversationHub.uploadNoteSnapshot(image: Bitmap): String {
    // Fails before any encoding or upload work when the hub has no link.
    val link = boxRequest ?: throw UploadException("not_sent", "not connected")
    // A null result from MarkPicture.jpeg ends the upload with a "no picture" error.
    val prepared = MarkPicture.jpeg(image, 1600) ?: throw UploadException("not_sent", "no picture")
    val random = SecureRandom()
    // The id is minted from the current time and a salt whose n bytes are filled from
    // SecureRandom.
    val attachmentId = Attachment.mintId(
        System.currentTimeMillis(),
        Attachment.salt { n -> ByteArray(n).also(random::nextBytes) },
    )
    // The same byte source is hashed for the declaration and then sent, so the declared hash
    // matches the data uploaded.
    val source = ChunkSource.Bytes(prepared.data)
    val declare = ViewerNotes.snapshotDeclaration(
        attachmentId, prepared.data.size, prepared.width, prepared.height, LinkUpload.sha256Hex(source), 131072,
    )
    // The send suspends until the upload finishes, and its exceptions pass through, so an id is
    // returned only after a send that did not throw.
    LinkUpload(UploadFrames.ATTACH, link).send(attachmentId, source, declare)
    return attachmentId
}
