/*
 * Shows a finished job's card and the controls that act on it. DoneCardScreen keeps per-card state
 * keyed by the card's id: an in-flight forget, its fault, and the subject being reported. It draws
 * a status line, then the recording through JobRecording when the card has a film, then the result
 * block through JobResultBlock when JobResult.of yields one, then the text parts. A forget request
 * answers through a callback that is moved back onto the composition's scope before state changes.
 * JobRecording runs its own loop that fetches frames from the box into a state map and advances
 * them at the film's pace.
 */
package glass.relay.app.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.CheckCircle
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import glass.relay.app.R
import glass.relay.app.RelayApplication
import glass.relay.app.telemetry.TrackScreen
import glass.relay.app.telemetry.tapClickable
import glass.relay.bridge.feed.DonePlayback
import glass.relay.bridge.feed.DoneWire
import glass.relay.bridge.feed.FeedFault
import glass.relay.bridge.jobs.DoneCard
import glass.relay.bridge.jobs.DoneFilm
import glass.relay.bridge.jobs.JobClock
import glass.relay.bridge.jobs.JobResult
import glass.relay.bridge.report.AiReportOutcome
import glass.relay.bridge.report.AiReportReason
import glass.relay.bridge.report.AiReportSubject
import glass.relay.bridge.steer.ControlKind
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * A finished job's card: how it ended, its recording, what was asked and delivered, where it
 * landed, what was not done and what needs you. From here the job opens, the card is forgotten
 * on the box, and, while signed in, the result can be reported.
 */
@Composable
internal fun DoneCardScreen(
    card: DoneCard?,
    onBack: () -> Unit,
    openJob: (String) -> Unit,
    forget: (String, (FeedFault?) -> Unit) -> Unit,
    report: (suspend (AiReportSubject, AiReportReason, String?) -> AiReportOutcome)?,
) {
    TrackScreen("work.done")
    val scope = rememberCoroutineScope()
    // These holders are keyed by the card's id, so showing another card resets a pending forget, a
    // fault and an open report.
    var forgetting by remember(card?.id) { mutableStateOf(false) }
    var fault by remember(card?.id) { mutableStateOf<FeedFault?>(null) }
    var reporting by remember(card?.id) { mutableStateOf<AiReportSubject?>(null) }
    // The report count is not keyed, so ReportThanks keeps its count when the card changes; it
    // rises only when ReportSheet reports a send.
    var reports by remember { mutableStateOf(0) }
    Column(Modifier.fillMaxSize().background(Palette.ground)) {
        PushedBar(card?.title ?: "", onBack)
        // With no card, the bar gets an empty title and the empty state fills the rest; returning
        // from the Column lambda skips the body and the buttons.
        if (card == null) {
            Box(Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.Center) {
                EmptyState(Icons.Outlined.CheckCircle, R.string.feed_nothing_yet)
            }
            return@Column
        }
        Column(
            Modifier.weight(1f).fillMaxWidth().verticalScroll(rememberScrollState()).padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                Icon(
                    outcomeGlyph(card.outcome), null, Modifier.size(20.dp),
                    tint = if (card.outcome.isFault) Palette.live else Palette.inkMid,
                )
                // The duration is shown only when a start is recorded and the finish is not before
                // it; the difference is divided by 1000 before JobClock.elapsed, so started 1_000
                // and finished 91_000 give 90.
                val took = if (card.started > 0 && card.finished >= card.started) {
                    JobClock.elapsed((card.finished - card.started) / 1000)
                } else {
                    null
                }
                // The outcome word, the duration and the computer are joined with a middle dot; a
                // missing duration or an empty computer name drops out of the line.
                Text(
                    listOfNotNull(outcomeWord(card.outcome), took, card.computer.ifEmpty { null }).joinToString(" \u00b7 "),
                    color = Palette.inkMid,
                    style = RelayType.meta,
                )
            }
            // The recording block appears only when the card has a film.
            card.film?.let { JobRecording(card, it) }
            card.asked?.let { Text(stringResource(R.string.work_you_said, it), color = Palette.inkMid, style = RelayType.meta) }
            JobResult.of(card)?.let { JobResultBlock(it, card.rowID) }
            // The summary is skipped when it equals the delivered text, so the same words are not
            // shown twice.
            card.summary?.takeIf { it != card.delivered }?.let { DoneCardText(it) }
            card.report?.let { ChatMarkdownText(it) }
            ReportThanks(reports)
            // Any forget fault shows the same fixed sentence; the fault's own details are not
            // shown.
            fault?.let { FaultLine(stringResource(R.string.feed_didnt_answer)) }
        }
        Row(
            Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 12.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Opening the whole job needs a non-empty session; it opens by rowID, while the
            // control is tagged with the card's id.
            if (card.session.isNotEmpty()) {
                WorkPill(
                    stringResource(R.string.work_open_whole_job), true, "work.done.open_job", ControlKind.GO,
                    targetId = card.id, modifier = Modifier.weight(1f),
                ) { openJob(card.rowID) }
            }
            // The forget pill is disabled while a request is out, so a second tap cannot send it
            // again.
            WorkPill(
                stringResource(R.string.pad_forget), false, "work.done.forget", ControlKind.DELETE,
                enabled = !forgetting, targetId = card.id, modifier = Modifier.weight(1f),
            ) {
                // The old fault is cleared before the new request, so a stale message does not sit
                // beside a request in flight.
                forgetting = true
                fault = null
                forget(card.id) { failed ->
                    // The box answers off the main thread; the screen changes on it.
                    scope.launch {
                        // A successful forget leaves the screen; a failed one re-enables the pill
                        // and keeps the fault for the line above.
                        forgetting = false
                        if (failed == null) onBack() else fault = failed
                    }
                }
            }
            // The report's subject is the delivered text, else the summary; with neither, or with
            // no report function, no report pill appears.
            val answer = card.delivered ?: card.summary
            if (report != null && answer != null) {
                WorkPill(
                    stringResource(R.string.report), false, "work.done.report", ControlKind.SEND,
                    targetId = card.id, modifier = Modifier.weight(1f),
                ) { reporting = AiReportSubject(answer, card.id) }
            }
        }
    }
    // The sheet is drawn after the Column so it opens over the whole screen. Reading into a local
    // lets the null check apply. A send closes it and bumps the count; closing only clears it.
    val subject = reporting
    if (subject != null && report != null) {
        ReportSheet(subject = subject, send = report, onSent = { reporting = null; reports += 1 }, onClose = { reporting = null })
    }
}

/** What a finished session left: what was delivered, where it landed, what was not done, what needs you. */
@Composable
internal fun JobResultBlock(result: JobResult, job: String) {
    val uris = LocalUriHandler.current
    Column(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(20.dp)).background(Palette.surface).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        result.delivered?.let { JobResultText(it) }
        // Each link shows its label, else its raw url. Only a link that DoneWire.webUrl turns into
        // an address is tappable and drawn in full ink; the rest stay dimmed.
        result.links.forEach { link ->
            val url = DoneWire.webUrl(link)
            Text(
                link.label.ifEmpty { link.url },
                Modifier.then(
                    if (url != null) {
                        Modifier.tapClickable("job.result.link", ControlKind.GO, job, role = Role.Button) { uris.openUri(url) }
                    } else {
                        Modifier
                    },
                ),
                color = if (url != null) Palette.ink else Palette.inkMid,
                style = RelayType.rowTitle,
            )
        }
        result.notDone?.let { Text(it, color = Palette.inkMid, style = RelayType.body) }
        // The text that needs the owner comes under its own heading line.
        result.needsYou?.let {
            Text(stringResource(R.string.work_waiting_on_you), color = Palette.inkMid, style = RelayType.meta)
            JobResultText(it)
        }
    }
}

/**
 * A finished job's recording: the box's frames played at the film's pace; a tap pauses or plays,
 * and the speed steps through the film's ladder.
 */
@Composable
internal fun JobRecording(card: DoneCard, placard: DoneFilm) {
    // When the application is not a RelayApplication, app is null and the effect below returns
    // without loading any frame.
    val app = LocalContext.current.applicationContext as? RelayApplication
    // Loaded frames are cached by index for this card, so a replay or a return to an earlier frame
    // does not fetch it again.
    val frames = remember(card.id) { mutableStateMapOf<Int, ImageBitmap>() }
    var at by remember(card.id) { mutableStateOf(0) }
    var playing by remember(card.id) { mutableStateOf(true) }
    var speed by remember(card.id) { mutableStateOf(placard.speed) }
    // Playing and speed are keys, so a pause, a play or a speed change cancels the running loop,
    // including its delay, and starts again from the current frame.
    LaunchedEffect(card.id, playing, speed) {
        // A film with no frames never loops.
        if (app == null || placard.frames <= 0) return@LaunchedEffect
        while (true) {
            // Only a frame that is not cached is fetched; a failed fetch leaves it absent, and
            // playback still moves on, so the view keeps showing an earlier frame.
            if (frames[at] == null) {
                val fetched = withContext(Dispatchers.IO) { BoxPictures.fetch(app, DoneWire.framePath(card.id, at)) }
                fetched?.let { frames[at] = it.bitmap.asImageBitmap() }
            }
            // Reaching the last frame stops playback. That change relaunches the effect, which
            // finds the frame cached and breaks at once. A paused effect also fetches the current
            // frame once before it breaks.
            if (at >= placard.frames - 1) playing = false
            if (!playing) break
            // The hold is in seconds and becomes milliseconds here, so a hold of 0.5 waits 500 ms
            // before the next frame.
            delay((DonePlayback.hold(placard.offsetsMs, at, speed) * 1000).toLong())
            at += 1
        }
    }
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // The picture is the current frame, or while that one is not loaded the latest earlier
        // frame already fetched, so the view does not blank between frames; with none loaded the
        // box stays empty.
        Box(
            Modifier.fillMaxWidth().aspectRatio(1.6f).clip(RoundedCornerShape(16.dp)).background(Palette.surface)
                .tapClickable("job.recording", ControlKind.SET, card.id, role = Role.Button) {
                    // At the end, a tap plays the film again from its start.
                    if (!playing && at >= placard.frames - 1) at = 0
                    // Flipping playing changes a key of the effect above, which starts or stops
                    // the loop.
                    playing = !playing
                },
            contentAlignment = Alignment.Center,
        ) {
            (frames[at] ?: frames.keys.filter { it < at }.maxOrNull()?.let { frames[it] })?.let {
                Image(it, stringResource(R.string.job_recording), Modifier.fillMaxSize(), contentScale = ContentScale.Fit)
            }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
            Text(stringResource(R.string.work_recording_line), Modifier.weight(1f), color = Palette.inkMid, style = RelayType.meta)
            // DonePlayback.clock gives the time shown for the current frame.
            Text(DonePlayback.clock(placard, at), color = Palette.inkMid, style = RelayType.time)
            // The speed control appears only when the film offers speeds; each tap moves to the
            // speed DonePlayback.next picks from the ladder, and the effect restarts at the new
            // pace.
            if (placard.speeds.isNotEmpty()) {
                Text(
                    "${speed}\u00d7",
                    Modifier.tapClickable("job.recording.speed", ControlKind.SET, card.id, role = Role.Button) {
                        speed = DonePlayback.next(speed, placard.speeds)
                    }.padding(horizontal = 8.dp, vertical = 4.dp),
                    color = Palette.ink,
                    style = RelayType.time,
                )
            }
        }
    }
}
