/*
 * Shows the calendar chapter of the first conversation from the model's flows: what it is about,
 * the agenda items that have arrived, the ways offered to bring a calendar in, and import
 * progress. Every offer tap goes through tap, which reports the offer to the model and asks
 * MeetCalendar what it means. A pick remembers the offer in picking and opens the file or camera
 * picker. The picker result is turned into bytes off the main thread and given to
 * model.calendarPicked with a name and that offer, and ImportLine then follows the import's phase.
 */
package glass.relay.app.ui

import android.text.format.DateFormat
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import glass.relay.app.meet.FirstConversationModel
import glass.relay.app.telemetry.rememberTrackedLauncher
import glass.relay.bridge.day.DayClock
import glass.relay.bridge.meet.MeetAbout
import glass.relay.bridge.meet.MeetCalendar
import glass.relay.bridge.meet.MeetCalendarImport
import glass.relay.bridge.meet.MeetChapter
import glass.relay.bridge.meet.MeetOffer
import glass.relay.bridge.steer.ControlKind
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.ByteArrayOutputStream

/**
 * The calendar chapter's own stage: what it is about, the week's items as they arrive, the ways
 * the box offers to bring the calendar in, and how the picked file's upload is going.
 */
@Composable
fun MeetCalendarStage(model: FirstConversationModel) {
    val context = LocalContext.current
    val board by model.board.collectAsState()
    val opened by model.openedAt.collectAsState()
    val revealed by model.revealLandings.collectAsState()
    val arrivals by model.calendarArrivals.collectAsState()
    val import by model.calendarImport.collectAsState()
    // The chapter is reported as shown again each time its opened time changes.
    LaunchedEffect(opened) { model.chapterShown(MeetChapter.CALENDAR) }
    val words = remember(context.resources) { MeetCalendarWordsRes(context.resources) }
    val dayWords = remember(context.resources) { DayWordsRes(context.resources) }
    val locale = LocalConfiguration.current.locales[0]
    // The clock is rebuilt on a locale change; the 24-hour setting is read at that moment.
    val clock = remember(locale) { DayClock(locale, DateFormat.is24HourFormat(context)) }
    val card = model.calendarCard
    val scope = rememberCoroutineScope()

    // The offer waiting on a picker, and the pickers themselves.
    var picking by remember { mutableStateOf<MeetOffer?>(null) }
    // The pending offer is taken and cleared before the result is looked at, so a cancelled pick
    // also clears it, and a result with no pending offer is ignored.
    val file = rememberTrackedLauncher("picker.files.meet_calendar", ActivityResultContracts.GetContent()) { uri ->
        val offer = picking ?: return@rememberTrackedLauncher
        picking = null
        if (uri == null) return@rememberTrackedLauncher
        scope.launch {
            // The chosen content is read on the IO dispatcher, and its name is the URI's last path
            // segment, or empty when there is none.
            val data = withContext(Dispatchers.IO) { PickedBytesReader(context, uri)() }
            model.calendarPicked(data, uri.lastPathSegment.orEmpty(), offer)
        }
    }
    // The camera hands back a preview bitmap rather than a file, so it is encoded here.
    val camera = rememberTrackedLauncher("picker.camera.meet_calendar", ActivityResultContracts.TakePicturePreview()) { bitmap ->
        val offer = picking ?: return@rememberTrackedLauncher
        picking = null
        val shot = bitmap ?: return@rememberTrackedLauncher
        scope.launch {
            val data = withContext(Dispatchers.Default) {
                // JPEG encoding at quality 90 is CPU work, so it runs on the Default dispatcher,
                // and the result is always named calendar.jpg.
                ByteArrayOutputStream().also { shot.compress(android.graphics.Bitmap.CompressFormat.JPEG, 90, it) }.toByteArray()
            }
            model.calendarPicked(data, "calendar.jpg", offer)
        }
    }

    // The model hears of every offer tap before the way is chosen; only a Pick way opens a picker,
    // and any other way does nothing more here.
    fun tap(offer: MeetOffer) {
        model.calendarOffer(offer)
        when (val way = MeetCalendar.tap(offer)) {
            is MeetCalendar.Tap.Pick -> {
                picking = offer
                // Camera offers open the camera, photo offers open a picker limited to images, and
                // every other kind opens a picker for any type.
                when (way.kind) {
                    MeetOffer.Kind.CAMERA -> camera.launch(null)
                    MeetOffer.Kind.PHOTO -> file.launch("image/*")
                    else -> file.launch("*/*")
                }
            }
            else -> Unit
        }
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(top = 12.dp, bottom = 8.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        MeetAboutLine(
            chapter = MeetChapter.CALENDAR,
            line = MeetAbout.line(MeetChapter.CALENDAR, board),
            playful = model.headline(MeetChapter.CALENDAR, board),
            revealed = revealed,
        )
        // The agenda shows only when the card has a time zone and at least one item has arrived;
        // otherwise a spacer of at least 16 dp keeps the gap.
        val zone = card?.timeZone
        // Only items whose ids are in arrivals.shown appear, so the list grows as items arrive.
        val shown = card?.agenda.orEmpty().filter { it.id in arrivals.shown }
        if (zone != null && shown.isNotEmpty()) {
            MeetCardBox {
                shown.forEach { item ->
                    Column {
                        Text(item.title, color = Palette.ink, style = RelayType.rowTitle)
                        Text(
                            "${MeetCalendar.kindWord(item.kind, words)} · ${MeetCalendar.whenSaid(item, zone, clock, words, locale)}",
                            color = Palette.inkMid,
                            style = RelayType.meta,
                        )
                    }
                }
            }
        } else {
            Spacer(Modifier.heightIn(min = 16.dp))
        }
        ImportLine(import, words, onRetry = model::calendarRetry)
        // arranged splits the offers into at most one opener, shown as a full primary pill, and
        // the rest, which flow as small pills.
        val (opener, rest) = MeetCalendar.arranged(card?.offers.orEmpty())
        opener?.let { talk ->
            MeetPill(MeetCalendar.word(talk, words), primary = true, id = "meet.calendar.offer", kind = ControlKind.ANSWER, item = talk.id, onClick = { tap(talk) })
        }
        FlowRow(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // A pill stays filled until its offer is done, and while its upload is sending it
            // shows loading instead of fill.
            rest.forEach { offer ->
                MeetPill(
                    MeetCalendar.word(offer, words),
                    fillWidth = false,
                    filled = !offer.done && !import.isSending(offer.id),
                    loading = import.isSending(offer.id),
                    id = "meet.calendar.offer",
                    kind = ControlKind.ANSWER,
                    item = offer.id,
                    onClick = { tap(offer) },
                )
            }
        }
    }
}

/** How the picked file's upload is going: its progress, or why it failed and a retry. */
@Composable
private fun ImportLine(import: MeetCalendarImport, words: MeetCalendarWordsRes, onRetry: () -> Unit) {
    // Sending shows progress; Failed shows its reason when there is one and a retry pill only when
    // retrying is allowed; every other phase shows nothing.
    when (import.phase) {
        is MeetCalendarImport.Phase.Sending ->
            Text(MeetCalendar.importing(import.progress, words), color = Palette.inkMid, style = RelayType.meta)
        is MeetCalendarImport.Phase.Failed -> Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            import.failureLine(words)?.let { Text(it, color = Palette.live, style = RelayType.meta) }
            if (import.canRetry) {
                MeetPill(words.importRetry, fillWidth = false, id = "meet.calendar.retry", kind = ControlKind.ANSWER, onClick = onRetry)
            }
        }
        else -> Unit
    }
}
