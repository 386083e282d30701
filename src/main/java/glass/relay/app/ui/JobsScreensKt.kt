/*
 * Renders one agent job screen in Jetpack Compose and keeps it current. JobScreen reads the job
 * from JobsState by row id, polls onLoad while the link is open, tracks pending stop requests and
 * the moment a run lands, and derives status, transcript, page and hero values that decide which
 * pieces appear. JobConversation draws the transcript, or its empty and loading states, in a
 * scroll that follows the newest line. JobFoot holds the pending question, the delivery note, the
 * approval toggle, the stop button and the composer. User actions leave through the callbacks
 * passed to JobScreen, except the approval toggle, which calls the application's conversation hub
 * directly.
 */
package glass.relay.app.ui

import android.os.Build
import android.view.HapticFeedbackConstants
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.CheckCircle
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import glass.relay.app.R
import glass.relay.app.RelayApplication
import glass.relay.bridge.door.BoxWatch
import glass.relay.bridge.jobs.DoneCard
import glass.relay.bridge.jobs.JobClock
import glass.relay.bridge.jobs.JobFeedEntry
import glass.relay.bridge.jobs.JobHero
import glass.relay.bridge.jobs.JobLanding
import glass.relay.bridge.jobs.JobResult
import glass.relay.bridge.jobs.JobStatus
import glass.relay.bridge.jobs.JobTranscript
import glass.relay.bridge.jobs.JobsState
import glass.relay.bridge.jobs.SessionPage
import glass.relay.bridge.jobs.SessionRequest
import glass.relay.bridge.jobs.SessionRunState
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.outlined.ChatBubbleOutline
import androidx.compose.material.icons.outlined.ErrorOutline
import androidx.compose.material.icons.outlined.KeyboardArrowDown
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.SmallFloatingActionButton
import androidx.compose.material3.Text
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material.icons.outlined.ArrowUpward
import androidx.compose.material.icons.outlined.Stop
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import glass.relay.app.telemetry.tapClickable
import glass.relay.bridge.jobs.AgentSession
import glass.relay.bridge.jobs.JobNote
import glass.relay.bridge.steer.ControlKind

// Lays out the job screen: the header, the status line, the frame preview,
// the conversation and the foot, and runs the timers that watch the session.
@Composable
fun JobScreen(
    rowID: String,
    state: JobsState,
    onBack: () -> Unit,
    onLoad: (String) -> Unit,
    onSend: (String, String) -> Unit,
    onStop: (String) -> Unit,
    onAnswer: (String, SessionRequest, String?, String?) -> Unit,
    onSupervise: (String, Boolean) -> Unit,
    doneCards: List<DoneCard> = emptyList(),
    feed: List<JobFeedEntry> = emptyList(),
    approvals: Boolean = false,
    onApprovalChange: ((Boolean) -> Unit)? = null,
) {
    val session = state.session(rowID)
    val context = LocalContext.current
    val hub = remember { RelayApplication.from(context).conversation }
    // startedAtMs marks when the current load was asked for. It is passed to SessionPage as
    // askedAtMs, and each time onRefresh resets it the ten-second wait timer below starts again.
    var startedAtMs by remember(rowID) { mutableStateOf(System.currentTimeMillis()) }
    // waited goes up by one ten seconds after each new startedAtMs. Only the fact that it changes
    // matters, because the read further down makes the screen recompose.
    var waited by remember(rowID) { mutableStateOf(0) }
    LaunchedEffect(key1 = startedAtMs) {
        delay(10_000L)
        waited += 1
    }
    // A retry resets the ask time before loading again, so the page measures the wait from the
    // retry and not from when the screen first opened.
    val onRefresh = {
        startedAtMs = System.currentTimeMillis()
        onLoad(rowID)
    }
    // stoppedAtMs holds when the user tapped stop, or null when no stop is pending. It is
    // saveable, so a rotation during a stop keeps the stopping status.
    var stoppedAtMs by rememberSaveable(rowID) { mutableStateOf<Long?>(null) }
    // landed switches the status line to its success look for 1.5 s after a landing. Unlike the
    // state around it, it is not keyed by rowID.
    var landed by remember { mutableStateOf(false) }
    // Each job gets its own JobLanding, so run-state history from another job cannot trigger a
    // landing here.
    val landing = remember(rowID) { JobLanding() }
    // frameOn is the frame the user tapped. A non-null value opens the full-screen view, and
    // closing that view sets it back to null.
    var frameOn by remember(rowID) { mutableStateOf<BrowserFrame?>(null) }
    val scope = rememberCoroutineScope()
    val view = LocalView.current
    // Reload the job every few seconds while it exists and the link is up.
    LaunchedEffect(rowID, session?.state, state.linkOpen) {
        // The loop tests the session and link values captured when the effect started. When the
        // run state or the link status changes, the effect is cancelled and relaunched with the
        // new values, so a null session or a closed link stops polling until one of the keys
        // changes again.
        while (session != null && state.linkOpen) {
            onLoad(rowID)
            delay(3_000L)
        }
    }
    LaunchedEffect(key1 = session?.state) {
        // observe receives the new run state, whether a stop is pending and the current time. A
        // true result counts as a landing.
        val runstate = session?.state ?: return@LaunchedEffect
        if (landing.observe(runstate, stoppedAtMs != null, System.currentTimeMillis())) {
            // HapticFeedbackConstants.CONFIRM exists only from API level 30. Older devices still
            // get the success look, just without the vibration.
            if (Build.VERSION.SDK_INT >= 30) {
                view.performHapticFeedback(HapticFeedbackConstants.CONFIRM)
            }
            landed = true
            // The reset runs in the screen scope, not in this effect. Another run-state change
            // within 1.5 s restarts the effect, and that would otherwise cancel the reset and
            // leave landed stuck at true.
            scope.launch {
                delay(1_500L)
                landed = false
            }
        }
        // Any state other than Running or Waiting counts as the stop having taken effect. The
        // pending stop is then cleared at once instead of waiting for the timeout.
        if (runstate != SessionRunState.Running && runstate != SessionRunState.Waiting) {
            stoppedAtMs = null
        }
    }
    val stops = stoppedAtMs
    // A stop request that the session never confirms is forgotten after a while.
    LaunchedEffect(key1 = stops) {
        val at = stoppedAtMs ?: return@LaunchedEffect
        delay(12_000L)
        // Comparing the stored time with the one captured at launch means this timer only clears
        // the stop it was started for.
        if (stoppedAtMs == at) stoppedAtMs = null
    }
    // contentHeight is the whole column's height in pixels from the last layout, and 0 before the
    // first one. It is used to derive the foot's maxHeight.
    var contentHeight by remember { mutableStateOf(0) }
    val density = LocalDensity.current
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Palette.ground)
            .imePadding()
            .onSizeChanged { size -> contentHeight = size.height }
    ) {
        // The supervise menu appears in the bar only when the approvals row is off. When approvals
        // are on, the foot shows the setting instead.
        PushedBar(session?.title ?: "", onBack) {
            if (!approvals && session != null && session.offersSupervision) {
                SuperviseMenu(session) { on -> onSupervise(rowID, on) }
            }
        }
        // A session missing from state is shown as an ended job, with the notice centred in the
        // space below the bar.
        if (session == null) {
            Box(
                modifier = Modifier.weight(1f).fillMaxWidth(),
                contentAlignment = Alignment.Center
            ) {
                EmptyState(
                    Icons.Outlined.CheckCircle,
                    R.string.job_ended
                )
            }
        } else {
            // While the clock ticks, no done card is looked up. Otherwise the card for this row is
            // chosen from doneCards, limited by notBefore, which combines the landing tracker's
            // atWorkSinceMs with the session's lastActiveMs.
            val ticks = JobClock.ticks(session)
            val card = if (ticks) null else JobResult.card(
                rowID,
                doneCards,
                JobResult.notBefore(landing.atWorkSinceMs, session.lastActiveMs)
            )
            // stillStopping compares the stop tap time with now to decide whether the status still
            // reads as stopping.
            val status = JobStatus.of(
                session = session,
                outcome = card?.outcome,
                stopping = JobStatus.stillStopping(
                    stoppedAtMs, System.currentTimeMillis()
                ),
                online = state.linkOpen
            )
            // Live lines are merged only for sessions whose computer field is empty; other
            // sessions use only the fetched transcript window. stepShownAbove passes whether the
            // job is ticking.
            val transcript = JobTranscript.of(
                window = state.transcripts[rowID],
                windowAtMs = state.transcriptAtMs[rowID] ?: 0L,
                live = if (session.computer.isEmpty()) state.live[session.id] ?: emptyList() else emptyList(),
                running = session.state == SessionRunState.Running,
                stepShownAbove = ticks
            )
            // Read so the screen recomposes once the wait has passed.
            waited
            // SessionPage.of decides the body and the foot from the transcript window, its fetch
            // time, the ask time and the current time. hasLines tells it whether the transcript
            // has anything to show.
            val page = SessionPage.of(
                session = session,
                window = state.transcripts[rowID],
                windowAtMs = state.transcriptAtMs[rowID],
                askedAtMs = startedAtMs,
                nowMs = System.currentTimeMillis(),
                unreached = state.unreached,
                online = state.linkOpen,
                hasLines = !transcript.isEmpty
            )
            val watched = BoxWatch.job(session)
            // rememberBrowserFrame receives the watched target and 3_000L. Its result may be null,
            // and JobHero.of uses that to learn whether a frame exists.
            val frame = rememberBrowserFrame(watched, 3_000L)
            val placard = card?.film
            // JobHero.of picks a single hero from three flags: whether the job ticks, whether a
            // frame exists and whether the done card carries a film. The branches below also
            // require the matching values to be non-null.
            val hero = JobHero.of(
                inProgress = ticks,
                framed = frame != null,
                filmed = placard != null
            )
            // lastWords comes from the first feed entry for this row, trimmed. A blank line counts
            // as none, so the caption falls back to the newest step.
            val lastWords = feed.firstOrNull { entry -> entry.rowID == rowID }?.line?.trim()?.takeIf { line -> line.isNotEmpty() }
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 20.dp)
                    .padding(top = 8.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
                horizontalAlignment = Alignment.Start
            ) {
                StatusLine(
                    status = status,
                    success = landed
                )
                if (hero == JobHero.Frame && frame != null) {
                    // The caption prefers the feed's last words and falls back to the newest step.
                    // It can be null, and in that case the full-screen view uses a fixed string.
                    val caption =
                        lastWords?.let { line -> boxLine(line) }
                            ?: transcript.newestStep?.let { step -> stepText(step) }
                    JobFrameCard(
                        frame = frame,
                        label = caption,
                    ) {
                        frameOn = frame
                    }
                    // The full-screen view needs both the tapped frame and the watched target. If
                    // the target becomes null the view is not drawn, even though frameOn still
                    // holds a value.
                    val stream = frameOn
                    if (stream != null && watched != null) {
                        JobFrameFullScreen(
                            job = watched,
                            first = stream,
                            caption = caption
                                ?: stringResource(R.string.frame_live_on_web),
                            onClose = { frameOn = null }
                        )
                    }
                }
                if (hero == JobHero.Recording && card != null && placard != null) {
                    JobRecording(card = card, placard = placard)
                }
                if (hero == JobHero.Now) {
                    // JobNow's running flag is computed from the status as well as the session, so
                    // it can differ from ticks.
                    JobNow(
                        step = transcript.newestStep,
                        session = session,
                        stepCount = transcript.steps,
                        running = JobClock.ticks(session, status),
                        overrideText = lastWords?.let { line -> boxLine(line) }
                    )
                }
            }
            // The conversation takes all the height left between the top column and the foot.
            // HeaderFade is drawn after it, so it sits on top.
            Box(modifier = Modifier.weight(1f).fillMaxWidth()) {
                JobConversation(
                    transcript = transcript,
                    working = ticks,
                    job = rowID,
                    result = card?.let { done -> JobResult.of(done) },
                    page = page,
                    onRetry = onRefresh,
                )
                HeaderFade()
            }
            val note = state.notes[rowID]
            val busy = state.sending.contains(rowID)
            // Only the first pending request is considered. questionEnabled is true when that
            // request's id is in state.answering, and false when nothing is pending.
            val pending = session.pending.firstOrNull()
            // The stop callback stamps stoppedAtMs before forwarding, which starts both the
            // stopping status and its 12 s timeout.
            JobFoot(
                session = session,
                page = page,
                note = note,
                sending = busy,
                questionEnabled = pending?.id?.let { id -> state.answering.contains(id) } ?: false,
                showApprovals = approvals,
                onStop = {
                    stoppedAtMs = System.currentTimeMillis()
                    onStop(rowID)
                },
                onSend = { words -> onSend(rowID, words) },
                onAnswer = { request, option, words ->
                    onAnswer(
                        rowID,
                        request,
                        option,
                        words
                    )
                },
                onRetry = onRefresh,
                maxHeight = if (contentHeight > 0) {
                    // The foot's height cap is 45% of the column. For example, a 2000 px column
                    // gives 900 px, about 343 dp at density 2.625. Before the first measure the
                    // cap is Dp.Unspecified.
                    with(density) { (contentHeight * 0.45f).toDp() }
                } else {
                    Dp.Unspecified
                },
                onApprovalToggle = { on, done ->
                    scope.launch {
                        // setApprovals runs in the screen scope. The caller is told about the new
                        // value whatever ok is, and done(ok) lets the foot drop its optimistic
                        // value when the call fails.
                        val ok = hub.setApprovals(rowID, on)
                        onApprovalChange?.invoke(on)
                        done(ok)
                    }
                },
            )
        }
    }
}

/*
 * Shows a job's conversation: the empty states, the scrolling transcript
 * and the jump-to-end control.
 */
@Composable
private fun JobConversation(
    transcript: JobTranscript,
    working: Boolean,
    job: String,
    result: JobResult? = null,
    page: SessionPage,
    onRetry: () -> Unit,
) {
    val problem = page.problem
    // This slot exists only while the transcript is empty. It shows a spinner while the page
    // waits, or the problem view when the page reports a problem; otherwise it is null.
    val transcriptLoading: (@Composable () -> Unit)? = if (transcript.isEmpty) {
        when (page.body) {
            SessionPage.Body.Waiting -> {
                { CircularProgressIndicator() }
            }
            SessionPage.Body.Problem -> if (problem != null) {
                { SessionProblem(problem, false, onRetry) }
            } else null
            else -> null
        }
    } else null
    // When there is nothing to show and no result, a loading slot is pinned to the top. Without
    // one, a centred empty state tells a job that is still starting apart from one that said
    // nothing.
    if (transcript.isEmpty && result == null) {
        Box(Modifier.fillMaxSize().padding(horizontal = 20.dp), contentAlignment = if (transcriptLoading != null) Alignment.TopCenter else Alignment.Center) {
            if (transcriptLoading != null) transcriptLoading()
            else if (working) EmptyState(Glyph.working, R.string.job_getting_started)
            else EmptyState(Icons.Outlined.ChatBubbleOutline, R.string.job_nothing_said)
        }
        return
    }
    val scroll = rememberScrollState()
    // opened maps fold ids to whether the user expanded them. A missing id means collapsed, and
    // the map lasts only while this composable stays in composition.
    val opened = remember { mutableStateMapOf<String, Boolean>() }
    val scope = rememberCoroutineScope()
    // With reduced motion, both scroll-to-end paths jump instead of animating.
    val still = reduceMotion()
    BoxWithConstraints(Modifier.fillMaxSize()) {
        val viewport = constraints.maxHeight
        val atEnd by remember(viewport) {
            derivedStateOf {
                // Int.MAX_VALUE is the scroll state's maximum before its content is measured, so
                // it counts as at the end. Otherwise, being within one viewport of the bottom
                // counts as at the end. For example, max 3000, value 2200 and viewport 900 give
                // 800 ≤ 900, so the jump button stays hidden.
                scroll.maxValue == Int.MAX_VALUE || scroll.maxValue - scroll.value <= viewport
            }
        }
        // Because the effect is keyed on the viewport, it scrolls to the end on first show and
        // again whenever the height changes, for example when the keyboard opens. New rows alone
        // do not restart it.
        LaunchedEffect(scroll, viewport) {
            if (still) scroll.scrollTo(scroll.maxValue) else scroll.animateScrollTo(scroll.maxValue)
        }
        // heightIn(min = maxHeight) makes the column at least as tall as the viewport. With bottom
        // arrangement, a short transcript then rests just above the foot instead of at the top.
        Column(Modifier.fillMaxSize().verticalScroll(scroll).heightIn(min = maxHeight).padding(horizontal = 20.dp).padding(top = 24.dp, bottom = 16.dp), verticalArrangement = Arrangement.spacedBy(16.dp, Alignment.Bottom), horizontalAlignment = Alignment.Start) {
            transcriptLoading?.invoke()
            transcript.rows.forEach { row ->
                key(row.id) {
                    when (row) {
                        is JobTranscript.Row.Line -> SaidRow(row.said)
                        is JobTranscript.Row.Steps -> {
                            val fold = row.fold
                            val expanded = opened[fold.id] == true
                            Box(Modifier.tucked(4.dp), contentAlignment = Alignment.TopStart) {
                                // The toggle flips the stored value, so a fold that was never
                                // opened goes from missing to true.
                                FoldRow(fold, expanded) { opened[fold.id] = opened[fold.id] != true }
                            }
                        }
                        is JobTranscript.Row.Fault -> Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                            Icon(Icons.Outlined.ErrorOutline, null, Modifier.size(16.dp).padding(top = 2.dp), tint = Palette.live)
                            Text(row.said.text, style = RelayType.meta, color = Palette.live)
                        }
                    }
                }
            }
            // The result block, when present, follows the last row inside the same scroll.
            if (result != null) JobResultBlock(result, job)
        }
        // The jump button fades in only when more than one viewport of content is left below.
        AnimatedVisibility(
            visible = !atEnd,
            modifier = Modifier.align(Alignment.BottomEnd).padding(end = 20.dp, bottom = 16.dp),
            enter = fadeIn(tween(200)),
            exit = fadeOut(tween(200)),
        ) {
            SmallFloatingActionButton(onClick = {
                scope.launch {
                    if (still) scroll.scrollTo(scroll.maxValue) else scroll.animateScrollTo(scroll.maxValue)
                }
            }) {
                Icon(Icons.Outlined.KeyboardArrowDown, null)
            }
        }
    }
}

/**
 * Builds the job's bottom panel from the page's foot mode and the session. It shows, in order, the
 * first pending question, the note on the last message, a problem or read-only line, the approvals
 * row, and a row with stop and composer. The composer and send button appear only in Composer
 * mode, and the stop button needs canInterrupt and no page problem.
 */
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
    onAnswer: (SessionRequest, String?, String?) -> Unit,
    onRetry: () -> Unit,
    maxHeight: Dp = Dp.Unspecified,
    onApprovalToggle: (Boolean, (Boolean) -> Unit) -> Unit,
) {
    val foot = page.foot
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
            // Comparing against sent keeps text typed after sending. For example, if the user
            // sends "hi" and edits it to "hi there" before delivery, the edited draft survives the
            // ack.
            if (draft.value == sent.value) draft.value = ""
            sent.value = null
        }
    }

    // The approval setting the user just tapped, held until the session reports the same setting.
    val approveTapped = remember(rowID) { mutableStateOf<Boolean?>(null) }
    LaunchedEffect(session.approvePermissions) {
        // The tapped value is dropped once the session reports the same setting. A setting that
        // never arrives stays held until the request fails or the job changes.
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
            // QuestionCard receives maxHeight from the screen, which is either 45% of the column
            // or unspecified before the first measure.
            QuestionCard(request, session, questionEnabled, maxHeight, onAnswer)
        }
        // The note on the user's last message, faded in and out below the pending question.
        AnimatedVisibility(visible = note != null, enter = fadeIn(), exit = fadeOut()) {
            note?.let { JobNoteLine(it, noteText(it)) }
        }
        when (foot) {
            // The problem view here is called with true, whereas the conversation's empty state
            // calls it with false.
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
                // The tapped value is set before the request starts. A failed request reports
                // false, which clears it so the row falls back to the session's value.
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
                    // The same label serves as the tap target's description and the semantics
                    // description, while the icon itself has none.
                    val stopLabel = stringResource(R.string.session_stop)
                    Box(
                        modifier =
                            Modifier
                                .size(44.dp)
                                .clip(CircleShape)
                                .background(Palette.surface)
                                .tapClickable(
                                    id = "session.stop",
                                    kind = ControlKind.DELETE,
                                    contentDescription = stopLabel,
                                    role = Role.Button,
                                    onClick = onStop,
                                ).semantics { contentDescription = stopLabel },
                        contentAlignment = Alignment.Center,
                    ) {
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
                        // The hint is drawn under the field only while the draft is empty, because
                        // BasicTextField has no placeholder of its own.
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
                    // The label switches to the sending text while a send is in flight, and the
                    // button stays filled during that time even though it is disabled.
                    val sendLabel = stringResource(if (sending) R.string.session_sending else R.string.job_send)
                    Box(
                        modifier =
                            Modifier
                                .size(44.dp)
                                .clip(CircleShape)
                                .background(if (canSend || sending) Palette.ink else Palette.surface)
                                .tapClickable(
                                    id = "session.send",
                                    kind = ControlKind.SEND,
                                    enabled = canSend,
                                    contentDescription = sendLabel,
                                    role = Role.Button,
                                ) {
                                    // The sent text is stored before it is handed off, so the ack
                                    // effect can later compare it with the draft.
                                    val text = draft.value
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
                            Icon(
                                imageVector = Icons.Outlined.ArrowUpward,
                                contentDescription = null,
                                modifier = Modifier.size(18.dp),
                                tint = if (canSend) Palette.ground else Palette.inkDim,
                            )
                        }
                    }
                } else {
                    // Without the composer, the spacer takes the remaining width, which keeps the
                    // 44 dp stop button at the leading edge.
                    Spacer(Modifier.weight(1f))
                }
            }
        }
    }
}
