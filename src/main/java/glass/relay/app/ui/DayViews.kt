package glass.relay.app.ui

import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.KeyboardArrowLeft
import androidx.compose.material.icons.automirrored.outlined.KeyboardArrowRight
import androidx.compose.material.icons.outlined.Book
import androidx.compose.material.icons.outlined.CalendarToday
import androidx.compose.material.icons.outlined.Description
import androidx.compose.material.icons.outlined.Download
import androidx.compose.material.icons.outlined.HourglassEmpty
import androidx.compose.material.icons.outlined.PhotoLibrary
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import glass.relay.app.R
import glass.relay.app.RelayApplication
import glass.relay.app.telemetry.tapClickable
import glass.relay.bridge.day.CalendarWeek
import glass.relay.bridge.day.DayArchive
import glass.relay.bridge.day.DayClock
import glass.relay.bridge.day.DayGlyph
import glass.relay.bridge.day.DayLine
import glass.relay.bridge.day.DayTimeline
import glass.relay.bridge.day.DayWords
import glass.relay.bridge.day.GlassesCopyCard
import glass.relay.bridge.day.PhotoRoll
import glass.relay.bridge.day.RecordedDay
import glass.relay.bridge.door.BoxResult
import glass.relay.bridge.steer.ControlKind
import java.io.File
import java.time.ZoneId
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/*
 * The lines the Day tab and its pushed screens are drawn from: the foot links, the timeline's
 * rows and gutter, the date line, the glasses-copy row, and the words behind them.
 */

/** A foot link of the day: a glyph and a label, the steer control [phraseName] of [cmd]. */
@Composable
fun LensFoot(
    icon: ImageVector,
    label: String,
    phraseName: String,
    cmd: ControlKind,
    onAct: () -> Unit,
) {
    Row(
        Modifier
            .heightIn(min = 44.dp)
            .clip(RoundedCornerShape(12.dp))
            .tapClickable(phraseName, cmd, role = Role.Button, onClick = onAct)
            .padding(horizontal = 4.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(icon, null, Modifier.size(22.dp), tint = Palette.inkMid)
        Text(label, color = Palette.ink, style = RelayType.body)
    }
}

/** A section heading inside a lazy list item. */
@Composable
fun LazyItemScope.Heading(text: String) = HeadingLine(text)

/** A section heading of a list. */
@Composable
fun HeadingLine(text: String) {
    Text(
        text,
        modifier = Modifier.padding(top = 16.dp, bottom = 4.dp).semantics { heading() },
        color = Palette.inkMid,
        style = RelayType.meta,
    )
}

/** The time gutter of a row: [text] in a column [gutter] dp wide. */
@Composable
private fun Gutter(text: String, gutter: Float) {
    Text(
        text,
        modifier = Modifier.width(gutter.dp),
        color = Palette.inkMid,
        style = RelayType.time,
        maxLines = 1,
    )
}

/** A row of the day that is not an item: the gutter, then [content]; tapping opens the record. */
@Composable
fun ClockLine(
    time: String,
    id: String,
    gutter: Float,
    onOpened: () -> Unit,
    content: @Composable () -> Unit,
) {
    Row(
        Modifier
            .fillMaxWidth()
            .heightIn(min = 44.dp)
            .tapClickable("day.row", ControlKind.GO, id, role = Role.Button, onClick = onOpened)
            .padding(vertical = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Gutter(time, gutter)
        Box(Modifier.weight(1f)) { content() }
    }
}

/** The recorded length of an unread row. */
@Composable
fun ClockLabel(words: DayWordsRes, row: DayTimeline.Row) = DayRecordedText(words, row)()

/** The line that marks the present on today's timeline, at [clock]. */
@Composable
fun NowRule(clock: String, gutter: Float) {
    Row(
        Modifier.fillMaxWidth().padding(vertical = 4.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(clock, Modifier.width(gutter.dp), color = Palette.live, style = RelayType.time, maxLines = 1)
        Box(Modifier.size(6.dp).clip(CircleShape).background(Palette.live))
        HorizontalDivider(Modifier.weight(1f), color = Palette.live)
        Text(stringResource(R.string.day_now), color = Palette.live, style = RelayType.time)
    }
}

/**
 * One item of the day beside its time: a moment with its notes, a plan with what was recorded in
 * it, a run of photos, a note, or a stretch nothing could capture.
 */
@Composable
fun ItemLine(
    item: DayTimeline.Item,
    id: String,
    timeline: DayTimeline,
    priority: String,
    gutter: Float,
    clock: DayClock,
    words: DayWords,
    files: Map<String, File>,
    openPicture: (String) -> Unit,
    onOpenNotes: (String) -> Unit,
    onOpenRecord: () -> Unit,
) {
    val opens = item is DayTimeline.Item.OfMoment || item is DayTimeline.Item.OfPlan || item is DayTimeline.Item.OfGap
    val tap = when {
        opens -> Modifier.tapClickable("day.item", ControlKind.GO, id, role = Role.Button, onClick = onOpenRecord)
        item is DayTimeline.Item.OfNote ->
            Modifier.tapClickable("day.note", ControlKind.GO, id, role = Role.Button, onClick = { onOpenNotes(item.note.id) })
        else -> Modifier
    }
    Row(
        Modifier.fillMaxWidth().heightIn(min = 44.dp).then(tap).padding(vertical = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.Top,
    ) {
        Gutter(priority, gutter)
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            when (item) {
                is DayTimeline.Item.OfMoment -> {
                    ItemTitle(item.moment.moment.title)
                    (item.moment.line ?: item.moment.moment.summary.ifEmpty { null })?.let { ItemDetail(it) }
                    for (note in item.moment.notes) {
                        Text(
                            note.title.ifEmpty { note.body },
                            Modifier.tapClickable("day.note", ControlKind.GO, note.id, role = Role.Button, onClick = { onOpenNotes(note.id) }),
                            color = Palette.inkMid,
                            style = RelayType.meta,
                            maxLines = 2,
                            overflow = TextOverflow.Ellipsis,
                        )
                    }
                }
                is DayTimeline.Item.OfPlan -> {
                    ItemTitle(item.plan.event.title)
                    timeline.subtitle(item.plan, clock, words)?.let { ItemDetail(it) }
                    for (moment in item.plan.recorded) ItemDetail(moment.moment.title)
                }
                is DayTimeline.Item.OfPhotos -> PhotoStrip(item.run, files, openPicture)
                is DayTimeline.Item.OfNote -> {
                    ItemTitle(item.note.title.ifEmpty { item.note.body })
                    if (item.note.title.isNotEmpty() && item.note.body.isNotEmpty()) ItemDetail(item.note.body)
                }
                is DayTimeline.Item.OfGap -> ItemDetail(timeline.words(item.span, clock, words))
            }
        }
    }
}

@Composable
private fun ItemTitle(text: String) {
    Text(text, color = Palette.ink, style = RelayType.rowTitle, maxLines = 2, overflow = TextOverflow.Ellipsis)
}

@Composable
private fun ItemDetail(text: String) {
    Text(text, color = Palette.inkMid, style = RelayType.body, maxLines = 3, overflow = TextOverflow.Ellipsis)
}

/** A run of photos as a row of small squares; tapping one opens it. */
@Composable
private fun PhotoStrip(run: DayTimeline.PhotoRun, files: Map<String, File>, openPicture: (String) -> Unit) {
    Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(4.dp)) {
        for (photo in run.photos) {
            val file = files[photo.id]
            val bitmap by produceState<Bitmap?>(null, file) { value = file?.let { thumbnail(it, 160) } }
            Box(
                Modifier
                    .size(64.dp)
                    .clip(RoundedCornerShape(8.dp))
                    .background(Palette.surface)
                    .tapClickable("day.photo", ControlKind.GO, photo.id, role = Role.Button, onClick = { openPicture(photo.id) }),
                contentAlignment = Alignment.Center,
            ) {
                val shown = bitmap
                if (shown != null) {
                    Image(shown.asImageBitmap(), null, Modifier.size(64.dp), contentScale = ContentScale.Crop)
                } else {
                    Icon(Icons.Outlined.PhotoLibrary, null, Modifier.size(20.dp), tint = Palette.inkDim)
                }
            }
        }
    }
}

/** A picture's thumbnail at about [px] on its short side; a video gives its first frame. */
internal suspend fun thumbnail(file: File, px: Int): Bitmap? = withContext(Dispatchers.IO) {
    square(null, PhotoRoll.Item.album(file.name), file, px).first
}

/**
 * The day's heading with a step to the day before and after, a way back to today while another
 * day shows, and the way into the calendar.
 */
@Composable
fun DateLine(
    heading: String,
    onToday: Boolean,
    onClear: () -> Unit,
    onStep: (Int) -> Unit,
    onCalendar: () -> Unit,
) {
    Row(
        Modifier.fillMaxWidth().padding(vertical = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        StepGlyph(Icons.AutoMirrored.Outlined.KeyboardArrowLeft, R.string.day_previous, "day.previous") { onStep(-1) }
        Text(
            heading,
            Modifier.weight(1f).semantics { heading() },
            color = Palette.ink,
            style = RelayType.title,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        if (!onToday) {
            Text(
                stringResource(R.string.day_today),
                Modifier
                    .clip(CircleShape)
                    .tapClickable("day.today", ControlKind.SET, role = Role.Button, onClick = onClear)
                    .padding(horizontal = 8.dp, vertical = 12.dp),
                color = Palette.ink,
                style = RelayType.button,
            )
        }
        StepGlyph(Icons.Outlined.CalendarToday, R.string.day_week_and_month, "day.week_and_month", onCalendar)
        StepGlyph(Icons.AutoMirrored.Outlined.KeyboardArrowRight, R.string.day_next, "day.next") { onStep(1) }
    }
}

@Composable
private fun StepGlyph(icon: ImageVector, label: Int, id: String, onClick: () -> Unit) {
    val words = stringResource(label)
    Box(
        Modifier
            .size(44.dp)
            .clip(CircleShape)
            .tapClickable(id, ControlKind.GO, contentDescription = words, role = Role.Button, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        Icon(icon, null, Modifier.size(22.dp), tint = Palette.ink)
    }
}

/**
 * Moves the shown day [delta] days from [date]. Landing on [today] clears the choice, so the
 * screen keeps following today as it turns.
 */
internal fun step(date: String, today: String, shown: MutableState<String>, delta: Int) {
    val next = RecordedDay.shift(date, delta)
    shown.value = if (next == today) "" else next
}

/** The span from [from] to [to] in [zone], as clock times. */
internal fun range(from: Long, to: Long, zone: ZoneId, clock: DayClock): String =
    if (to <= from) clock.clock(from, zone) else "${clock.clock(from, zone)} – ${clock.clock(to, zone)}"

/** The glyph of an empty day. */
internal fun DayGlyph.glyph(): ImageVector = when (this) {
    DayGlyph.DAY -> Icons.Outlined.Book
    DayGlyph.UNREAD -> Icons.Outlined.HourglassEmpty
    DayGlyph.CALENDAR -> Icons.Outlined.CalendarToday
    DayGlyph.PHOTOS -> Icons.Outlined.PhotoLibrary
    DayGlyph.NOTES -> Icons.Outlined.Description
}

/** The words of an empty day's line. */
internal fun emptyLine(line: DayLine): Int = when (line) {
    DayLine.NOTHING_YET -> R.string.empty_nothing_yet
    DayLine.NOT_READ_YET -> R.string.empty_not_read_yet
    DayLine.NOTHING_PLANNED -> R.string.day_nothing_planned
    DayLine.NO_PHOTOS -> R.string.empty_no_photos
    DayLine.NO_NOTES -> R.string.day_no_notes
}

/** Adds [id] to the list, or takes it out when it is there. */
internal fun MutableState<List<String>>.toggle(id: String) {
    value = if (id in value) value - id else value + id
}

/** The glasses-copy row: what the copy is doing, and the one thing it offers to do about it. */
@Composable
fun CopyRow(copy: GlassesCopyCard, onCopy: () -> Unit, onCancel: () -> Unit) {
    val line = when (copy) {
        is GlassesCopyCard.Waiting -> stringResource(R.string.import_menu)
        GlassesCopyCard.Connecting -> stringResource(R.string.import_running)
        is GlassesCopyCard.Copying -> stringResource(R.string.import_copying_n, copy.done + 1)
        is GlassesCopyCard.Copied -> pluralStringResource(R.plurals.import_copied, copy.count, copy.count)
        is GlassesCopyCard.Problem -> stringResource(importFault(copy.why))
    }
    Row(
        Modifier.fillMaxWidth().heightIn(min = 44.dp).padding(vertical = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (copy is GlassesCopyCard.Connecting || copy is GlassesCopyCard.Copying) {
            CircularProgressIndicator(Modifier.size(20.dp), color = Palette.ink, strokeWidth = 2.dp)
        } else {
            Icon(Icons.Outlined.Download, null, Modifier.size(22.dp), tint = Palette.ink)
        }
        Text(line, Modifier.weight(1f), color = if (copy.isProblem) Palette.live else Palette.ink, style = RelayType.body)
        when (copy.action) {
            GlassesCopyCard.Action.COPY -> Action(stringResource(R.string.import_menu), "day.copy", ControlKind.CONSENT, onCopy)
            GlassesCopyCard.Action.TRY_AGAIN -> Action(stringResource(R.string.viewer_try_again), "day.copy_again", ControlKind.CONSENT, onCopy)
            GlassesCopyCard.Action.CANCEL -> Action(stringResource(R.string.viewer_cancel), "day.copy_cancel", ControlKind.SET, onCancel)
            null -> Unit
        }
    }
}

/**
 * Asks the box's archive about [typed] across every day. Null when there is too little to ask;
 * [DayArchive.Answer.Unavailable] when no box answers with hits.
 */
internal suspend fun askEveryDay(app: RelayApplication, typed: String): DayArchive.Answer? {
    val path = DayArchive.path(typed) ?: return null
    return withContext(Dispatchers.IO) {
        val door = app.boxDoor() ?: return@withContext DayArchive.Answer.Unavailable
        when (val result = door.fetch(path, headers = mapOf("Accept" to "application/json"), timeoutMs = 15_000)) {
            is BoxResult.Failed -> {
                app.doorFailed(door)
                DayArchive.Answer.Unavailable
            }
            is BoxResult.Answered -> {
                val response = result.response
                val type = response.header("Content-Type")
                when (val read = DayArchive.read(response.status, type, response.body)) {
                    is DayArchive.Read.Hits -> DayArchive.Answer.Found(read.hits)
                    else -> DayArchive.Answer.Unavailable
                }
            }
        }
    }
}

/** The zone a day's clocks are read in: the day's own, else the phone's. */
internal fun dayZone(name: String?): ZoneId = CalendarWeek.zone(name.orEmpty())
