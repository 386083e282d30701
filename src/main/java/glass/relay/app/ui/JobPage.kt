/*
 * These composables render a session's status text, loading and failure states, an approvals
 * switch, and live screen frames for jobs. Frames flow one way. rememberLiveScreens builds a
 * LiveScreensShown from the board, a map of frames held per job, and an optional foot frame.
 * LiveScreensUnder and LiveScreenItem only read that map, and they draw a card only when a frame
 * is held for its job. Each frame view keeps its own local flag that opens JobFrameFullScreen and
 * is cleared by that view's dismiss callback.
 */
package glass.relay.app.ui

import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Computer
import androidx.compose.material.icons.outlined.ErrorOutline
import androidx.compose.material3.Icon
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import glass.relay.app.R
import glass.relay.app.telemetry.TrackedSwitch
import glass.relay.app.telemetry.tapClickable
import glass.relay.bridge.door.FrameFollow
import glass.relay.bridge.jobs.AgentSession
import glass.relay.bridge.jobs.JobNote
import glass.relay.bridge.jobs.SessionLine
import glass.relay.bridge.live.LiveScreenBoard
import glass.relay.bridge.live.LiveScreenCard
import glass.relay.bridge.steer.ControlKind
import kotlin.math.max

/**
 * Said shows its own text as given, and every other case reads a string resource. NotAnswering
 * uses the named variant, with the name as its argument, only when name is non-null, and otherwise
 * falls back to the generic line.
 */
@Composable
fun sessionLineText(line: SessionLine): String = when (line) {
    is SessionLine.NotAnswering ->
        line.name?.let { stringResource(R.string.session_not_answering_named, it) }
            ?: stringResource(R.string.session_not_answering)
    SessionLine.AiNotAnswering -> stringResource(R.string.session_ai_not_answering)
    SessionLine.CouldNotRead -> stringResource(R.string.session_could_not_read)
    SessionLine.ReadOnly -> stringResource(R.string.session_read_only)
    SessionLine.SendFailed -> stringResource(R.string.session_send_failed)
    SessionLine.StartFailed -> stringResource(R.string.session_start_failed)
    is SessionLine.Said -> line.text
}

/**
 * The caller supplies the wording, so a note's kind only picks styling. A Fault gets an error icon
 * and the live colour, and any other note is plain mid-ink text. The icon has no content
 * description because the text next to it already carries the meaning.
 */
@Composable
fun JobNoteLine(note: JobNote, words: String) {
    if (note is JobNote.Fault) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Padding is applied after size, so the 2dp sits inside the 16dp box and shifts the
            // drawn glyph down rather than enlarging the row.
            Icon(
                Icons.Outlined.ErrorOutline,
                contentDescription = null,
                modifier = Modifier.size(16.dp).padding(top = 2.dp),
                tint = Palette.live,
            )
            Text(words, color = Palette.live, style = RelayType.meta)
        }
    } else {
        Text(words, color = Palette.inkMid, style = RelayType.meta)
    }
}

/**
 * With motion on, phase swings from 0 to 1 over 1400ms and back again because RepeatMode is
 * Reverse, so a full breath takes 2800ms. At phase 1 the mark is at alpha 0.55 and scale 0.97.
 * With reduce motion, phase stays at 0, which gives alpha 1 and scale 1.
 */
@Composable
fun SessionWaiting() {
    val reduceMotion = reduceMotion()
    val loading = stringResource(R.string.session_loading)
    // A slow breath on the mark while the session loads, still when motion is reduced.
    val phase = if (reduceMotion) {
        0f
    } else {
        val breath by rememberInfiniteTransition("session-breath").animateFloat(
            initialValue = 0f,
            targetValue = 1f,
            animationSpec = infiniteRepeatable(tween(1400, easing = FastOutSlowInEasing), RepeatMode.Reverse),
            label = "session-breath-phase",
        )
        breath
    }
    // The box merges its descendants under the loading string, and the mark clears its own
    // semantics, so a screen reader announces only that loading text.
    Box(
        Modifier.fillMaxWidth().padding(top = 48.dp)
            .semantics(mergeDescendants = true) { contentDescription = loading },
        contentAlignment = Alignment.TopCenter,
    ) {
        FaceMark(
            Modifier.height(40.dp).alpha(1f - 0.45f * phase).scale(1f - phase * 0.03f).clearAndSetSemantics {}
        )
    }
}

/**
 * When compact is true, the icon and the 48dp top gap are dropped, everything aligns to the start,
 * and the smaller meta style is used. When compact is false, the layout is centred.
 */
@Composable
fun SessionProblem(line: SessionLine, compact: Boolean, onRetry: () -> Unit) {
    Column(
        Modifier.fillMaxWidth().padding(top = if (compact) 0.dp else 48.dp),
        horizontalAlignment = if (compact) Alignment.Start else Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        if (!compact) {
            Icon(
                Icons.Outlined.Computer,
                contentDescription = null,
                modifier = Modifier.size(40.dp),
                tint = Palette.inkDim,
            )
        }
        Text(
            sessionLineText(line),
            color = Palette.inkMid,
            style = if (compact) RelayType.meta else RelayType.body,
            textAlign = if (compact) TextAlign.Start else TextAlign.Center,
        )
        val retry = stringResource(R.string.session_try_again)
        // The 44dp minimum height keeps the pill a usable touch target. Clipping before the
        // background makes the fill round. Because tapClickable comes before the inner padding,
        // the padded area also responds to taps.
        Box(
            Modifier.defaultMinSize(minHeight = 44.dp).clip(CircleShape).background(Palette.lift)
                .tapClickable("session.problem.retry", ControlKind.SEND, role = Role.Button, onClick = onRetry)
                .padding(horizontal = 16.dp, vertical = 8.dp),
            contentAlignment = Alignment.Center,
        ) {
            Text(retry, color = Palette.ink, style = RelayType.button)
        }
    }
}

// Consent: let it approve. An unsent choice wins over what the session last reported.
@Composable
fun ApprovalsRow(session: AgentSession, approved: Boolean?, onSet: (Boolean) -> Unit) {
    // The row never stores the choice. It only forwards it through onSet, so the caller must keep
    // approved non-null until the session reflects the change. For example, approved = false while
    // approvePermissions is true shows the switch off.
    Row(
        Modifier.fillMaxWidth().heightIn(min = 44.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The weight gives the two text lines all the width the switch does not need, which pins
        // the switch to the end.
        Column(
            Modifier.weight(1f).padding(end = 12.dp),
            verticalArrangement = Arrangement.spacedBy(2.dp),
        ) {
            Text(stringResource(R.string.session_approvals_title), color = Palette.ink, style = RelayType.body)
            Text(stringResource(R.string.meet_agents_approve_line), color = Palette.inkMid, style = RelayType.meta)
        }
        TrackedSwitch(
            "session.approvals",
            ControlKind.CONSENT,
            approved ?: session.approvePermissions,
            onSet,
            colors = SwitchDefaults.colors(checkedThumbColor = Palette.ground, checkedTrackColor = Palette.ink),
        )
    }
}

@Composable
fun liveScreenTitle(card: LiveScreenCard): String = when (val title = card.title) {
    LiveScreenCard.Title.YourAIsBrowser -> stringResource(R.string.live_screen_your_ai_browser)
    is LiveScreenCard.Title.Computer -> title.name
}

@Composable
fun liveScreenStatus(card: LiveScreenCard): String = when (val status = card.status) {
    LiveScreenCard.Status.LiveOnTheWeb -> stringResource(R.string.frame_live_on_web)
    LiveScreenCard.Status.LiveOnItsScreen -> stringResource(R.string.live_screen_on_its_screen)
    LiveScreenCard.Status.Working -> stringResource(R.string.job_working)
    is LiveScreenCard.Status.Ended -> outcomeWord(status.outcome)
}

/**
 * The computer's name is added after a middle dot only when captionNamesComputer is set, giving
 * "status · title". Otherwise the caption is the status alone.
 */
@Composable
fun liveScreenCaption(card: LiveScreenCard): String =
    if (card.captionNamesComputer) {
        liveScreenStatus(card) + " \u00b7 " + liveScreenTitle(card)
    } else {
        liveScreenStatus(card)
    }

// Keeps the last frame seen for each watched job, and drops frames of jobs no longer on the board.
@Composable
fun rememberLiveScreens(board: LiveScreenBoard, footAllowed: Boolean): LiveScreensShown {
    // The map is remembered across recompositions and is a state map, so readers of held recompose
    // when a frame is added or removed.
    val held = remember { mutableStateMapOf<String, BrowserFrame>() }
    val watched = board.watched
    // Only the watched job is followed. When nothing is watched, a null target is passed.
    val frame = rememberFollowedFrame(watched?.let { FrameFollow.Whose.Job(it) }, 2000L, keepsAsking = true)
    // The effect restarts whenever the watched job or its frame changes. A frame is stored only
    // when its key differs from the one already held, so a repeat frame does not rewrite the map.
    // A job that stops being watched keeps its last frame.
    LaunchedEffect(watched, frame) {
        if (watched != null && frame != null) {
            if (held[watched]?.key != frame.key) {
                held[watched] = frame
            }
        }
    }
    val jobs = board.cards.map { it.job }
    // Whenever the board's job list changes, entries for jobs no longer on the board are removed.
    // Cards still listed keep their frames even after they end.
    LaunchedEffect(jobs) {
        held.keys.retainAll(jobs.toSet())
    }
    // The conversation's browser frame is followed only when the caller allows it and the board
    // asks for the foot. Otherwise the target is null.
    val foot = rememberFollowedFrame(
        if (footAllowed && board.footBrowserShows) FrameFollow.Whose.Conversation else null,
        5000L,
    )
    return LiveScreensShown(board, held, foot)
}

@Composable
fun LiveScreenItem(card: LiveScreenCard, shown: LiveScreensShown) {
    // Nothing is drawn until a frame is held for this job. The full flag is remembered per job, so
    // it starts closed for each job.
    val frame = shown.held[card.job] ?: return
    var full by remember(card.job) { mutableStateOf(false) }
    val title = liveScreenTitle(card)
    val status = liveScreenStatus(card)
    val caption = liveScreenCaption(card)
    val opens = stringResource(R.string.live_screen_opens)
    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // The tappable box announces "title, status" itself, and the text column below clears its
        // semantics so the same words are not read twice.
        Box(
            Modifier.fillMaxWidth().clip(RoundedCornerShape(24.dp)).background(Palette.surface)
                .tapClickable(
                    "chat.live_screen",
                    ControlKind.GO,
                    card.job,
                    label = opens,
                    role = Role.Button,
                ) { full = true }
                .padding(8.dp)
                .semantics { contentDescription = "$title, $status" },
        ) {
            // The frame area is 1.6 times as wide as it is tall. For example, a 320dp width gives
            // a 200dp frame height.
            Box(Modifier.fillMaxWidth().aspectRatio(1.6f).clip(RoundedCornerShape(16.dp))) {
                FadingFrame(frame, Modifier.matchParentSize())
            }
        }
        Column(
            Modifier.clearAndSetSemantics {},
            verticalArrangement = Arrangement.spacedBy(2.dp),
        ) {
            Text(
                title,
                color = Palette.ink,
                style = RelayType.rowTitle,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            Text(
                status,
                color = Palette.inkMid,
                style = RelayType.meta,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
    if (full) {
        // Only the live, watched job keeps following inside the fullscreen view.
        JobFrameFullScreen(
            if (card.isLive && card.job == shown.board.watched) card.job else null,
            frame,
            caption,
            2000L,
            true,
        ) { full = false }
    }
}

@Composable
fun LiveScreensUnder(cards: List<LiveScreenCard>, shown: LiveScreensShown) {
    // Cards without a held frame are skipped. If none remain, nothing is emitted, including the
    // top padding.
    val showing = cards.filter { shown.held[it.job] != null }
    if (showing.isEmpty()) return
    Column(
        Modifier.fillMaxWidth().padding(top = 16.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        for (card in showing) {
            // Keying by job ties each item's remembered full flag to its job rather than to its
            // position, so reordering or removing cards does not move an open fullscreen view onto
            // another card.
            key(card.job) {
                LiveScreenItem(card, shown)
            }
        }
    }
}

@Composable
fun LiveBrowserFoot(frame: BrowserFrame) {
    // Unlike LiveScreenItem, this flag has no key, so it lasts as long as the composable stays in
    // place.
    var full by remember { mutableStateOf(false) }
    val described = stringResource(R.string.live_screen_browser_now)
    val caption = stringResource(R.string.frame_its_browser_now)
    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // The box takes the image's aspect ratio, and max(1, height) guards against a zero height.
        // For example, a 1280 by 800 image gives 1.6, and the box is then held within 300dp wide
        // and 220dp high.
        Box(
            Modifier.widthIn(max = 300.dp).heightIn(max = 220.dp)
                .aspectRatio(frame.image.width.toFloat() / max(1, frame.image.height))
                .clip(RoundedCornerShape(20.dp))
                .tapClickable("chat.live_browser", ControlKind.GO, role = Role.Button) { full = true }
                .semantics { contentDescription = described },
        ) {
            FadingFrame(frame, Modifier.matchParentSize())
        }
        Text(
            caption,
            modifier = Modifier.clearAndSetSemantics {},
            color = Palette.inkMid,
            style = RelayType.meta,
        )
    }
    if (full) {
        // No job is passed to the fullscreen view here, unlike LiveScreenItem, and the same
        // caption shown under the thumbnail is reused.
        JobFrameFullScreen(null, frame, caption) { full = false }
    }
}
