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
    onAnswer: (String, SessionRequest, String, String) -> Unit,
    onSupervise: (String, Boolean) -> Unit,
    doneCards: List<DoneCard> = emptyList(),
    feed: List<JobFeedEntry> = emptyList(),
    approvals: Boolean = false,
    onApprovalChange: ((Boolean) -> Unit)? = null,
) {
    val session = state.session(rowID)
    val context = LocalContext.current
    val hub = remember { RelayApplication.from(context).conversation }
    // Keyed by rowID, so opening another job restarts the wait clock. A refresh also resets it,
    // which restarts the ten-second effect below.
    var startedAtMs by remember(rowID) { mutableStateOf(System.currentTimeMillis()) }
    var waited by remember(rowID) { mutableStateOf(0) }
    // Fires once per value of startedAtMs. Bumping waited only forces a recomposition, so
    // SessionPage.of is re-evaluated with a later nowMs.
    LaunchedEffect(key1 = startedAtMs) {
        delay(10_000L)
        waited += 1
    }
    val onRefresh = {
        startedAtMs = System.currentTimeMillis()
        onLoad(rowID)
    }
    // Saveable, so a pending stop survives recreation. landed and the timers do not.
    var stoppedAtMs by rememberSaveable(rowID) { mutableStateOf<Long?>(null) }
    var landed by remember { mutableStateOf(false) }
    val landing = remember(rowID) { JobLanding() }
    var frameOn by remember(rowID) { mutableStateOf<BrowserFrame?>(null) }
    val scope = rememberCoroutineScope()
    val view = LocalView.current
    // Reload the job every few seconds while it exists and the link is up.
    LaunchedEffect(rowID, session?.state, state.linkOpen) {
        // session and linkOpen are the values from the composition that started this effect. The
        // loop ends only when the keys change and the effect restarts. It loads at once, then
        // every three seconds.
        while (session != null && state.linkOpen) {
            onLoad(rowID)
            delay(3_000L)
        }
    }
    LaunchedEffect(key1 = session?.state) {
        val runstate = session?.state ?: return@LaunchedEffect
        // A true result means the session has just landed. The stop flag lets landing tell a user
        // stop from a natural finish.
        if (landing.observe(runstate, stoppedAtMs != null, System.currentTimeMillis())) {
            // HapticFeedbackConstants.CONFIRM exists only from API 30, so older devices get the
            // pulse without haptics.
            if (Build.VERSION.SDK_INT >= 30) {
                view.performHapticFeedback(HapticFeedbackConstants.CONFIRM)
            }
            landed = true
            // Uses the screen scope rather than this effect, so a further state change, which
            // cancels the effect, cannot leave landed stuck at true.
            scope.launch {
                delay(1_500L)
                landed = false
            }
        }
        // Once the session is neither Running nor Waiting, the stop has taken effect and the
        // pending stop marker is cleared.
        if (runstate != SessionRunState.Running && runstate != SessionRunState.Waiting) {
            stoppedAtMs = null
        }
    }
    val stops = stoppedAtMs
    // A stop request that the session never confirms is forgotten after a while.
    LaunchedEffect(key1 = stops) {
        val at = stoppedAtMs ?: return@LaunchedEffect
        delay(12_000L)
        // Clears only the same stop this timer was started for, never a newer press.
        if (stoppedAtMs == at) stoppedAtMs = null
    }
    var contentHeight by remember { mutableStateOf(0) }
    val density = LocalDensity.current
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Palette.ground)
            .imePadding()
            .onSizeChanged { size -> contentHeight = size.height }
    ) {
        PushedBar(session?.title ?: "", onBack) {
            // With approvals on, the supervise menu is hidden even if the session offers it.
            if (!approvals && session != null && session.offersSupervision) {
                SuperviseMenu(session) { on -> onSupervise(rowID, on) }
            }
        }
        if (session == null) {
            Box(
                modifier = Modifier.weight(1f).fillMaxWidth(),
                contentAlignment = Alignment.Center
            ) {
                EmptyState(
                    icon = Icons.Outlined.CheckCircle,
                    headline = R.string.job_ended
                )
            }
        } else {
            val ticks = JobClock.ticks(session)
            // A result card is looked up only when the clock has stopped ticking. notBefore keeps
            // cards older than this run from showing.
            val card = if (ticks) null else JobResult.card(
                rowID,
                doneCards,
                JobResult.notBefore(landing.atWorkSinceMs, session.lastActiveMs)
            )
            val status = JobStatus.of(
                session = session,
                verdict = card?.outcome,
                stillStopping = JobStatus.stillStopping(
                    stoppedAtMs, System.currentTimeMillis()
                ),
                linkOpen = state.linkOpen
            )
            val transcript = JobTranscript.of(
                transcript = state.transcripts[rowID],
                at = state.transcriptAtMs[rowID] ?: 0L,
                lines = if (session.computer.isEmpty()) state.live[session.id] ?: emptyList() else emptyList(),
                running = session.state == SessionRunState.Running,
                finished = ticks
            )
            // Read so the screen recomposes once the wait has passed.
            waited
            val page = SessionPage.of(
                session = session,
                transcript = state.transcripts[rowID],
                transcriptAtMs = state.transcriptAtMs[rowID],
                openedAtMs = startedAtMs,
                nowMs = System.currentTimeMillis(),
                unreached = state.unreached,
                linkOpen = state.linkOpen,
                hasTranscript = !transcript.isEmpty
            )
            val watched = BoxWatch.job(session)
            val frame = rememberBrowserFrame(watched, 3_000L)
            val placard = card?.film
            val hero = JobHero.of(
                finished = ticks,
                hasFrame = frame != null,
                hasPlacard = placard != null
            )
            // Takes the first feed entry for this row. A line that is blank after trimming counts
            // as no words.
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
                    pulse = landed
                )
                if (hero == JobHero.Frame && frame != null) {
                    val caption =
                        lastWords?.let { line -> boxLine(line) }
                            ?: transcript.newestStep?.let { step -> stepText(step) }
                    JobFrameCard(
                        frame = frame,
                        caption = caption,
                    ) {
                        frameOn = frame
                    }
                    val stream = frameOn
                    // The full-screen view needs the watched id. A tapped frame with no watched id
                    // shows nothing.
                    if (stream != null && watched != null) {
                        JobFrameFullScreen(
                            rowID = watched,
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
                    JobNow(
                        step = transcript.newestStep,
                        session = session,
                        steps = transcript.steps,
                        working = JobClock.ticks(session, status),
                        word = lastWords?.let { line -> boxLine(line) }
                    )
                }
            }
            Box(modifier = Modifier.weight(1f).fillMaxWidth()) {
                JobConversation(
                    transcript = transcript,
                    finished = ticks,
                    rowID = rowID,
                    result = card?.let { done -> JobResult.of(done) },
                    page = page,
                    onRefresh = onRefresh,
                )
                HeaderFade()
            }
            val note = state.notes[rowID]
            val busy = state.sending.contains(rowID)
            val pending = session.pending.firstOrNull()
            JobFoot(
                session = session,
                page = page,
                note = note,
                busy = busy,
                deciding = pending?.id?.let { id -> state.answering.contains(id) } ?: false,
                approvals = approvals,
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
                lineLimit = if (contentHeight > 0) {
                    // Caps the foot at 45% of the measured column height. For example, 2000 px
                    // gives 900 px, which is 360 dp at density 2.5.
                    with(density) { (contentHeight * 0.45f).toDp() }
                } else {
                    // Before the first measure contentHeight is 0, so no cap is applied.
                    Dp.Unspecified
                },
                onApprovalChange = { on, done ->
                    scope.launch {
                        // The caller callback and done run only after setApprovals returns. If it
                        // throws, neither runs.
                        hub.setApprovals(rowID, on)
                        onApprovalChange?.invoke(on)
                        done(on)
                    }
                },
            )
        }
    }
}
