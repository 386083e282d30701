package glass.relay.app.ui

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ChatBubbleOutline
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import glass.relay.app.R
import glass.relay.app.RelayApplication
import glass.relay.app.attach.AttachmentQueue
import glass.relay.bridge.conversation.CardPress
import glass.relay.bridge.conversation.Composed
import glass.relay.bridge.conversation.ConversationState
import glass.relay.bridge.conversation.SilentMode
import glass.relay.bridge.feed.FeedSession
import glass.relay.bridge.jobs.DoneCard
import glass.relay.bridge.jobs.JobFeedEntry
import glass.relay.bridge.jobs.JobsState
import glass.relay.bridge.report.AiReportOutcome
import glass.relay.bridge.report.AiReportReason
import glass.relay.bridge.report.AiReportSubject
import glass.relay.bridge.shell.Listening
import glass.relay.bridge.shell.Pinned
import glass.relay.bridge.work.WorkFace
import glass.relay.bridge.work.WorkFaces
import glass.relay.bridge.work.WorkSaid
import glass.relay.bridge.work.WorkSession
import kotlinx.coroutines.delay

@Composable
fun ConversationScreen(
    state: ConversationState,
    enabled: Boolean,
    onSend: (String) -> Composed,
    onWords: ((String) -> Unit)? = null,
    onReset: (() -> Unit)? = null,
    onCardPress: (cardId: String, press: CardPress) -> Unit = { _, _ -> },
    onCardAction: (cardId: String, actionId: String) -> Unit = { _, _ -> },
    title: String = "Relay",
    quiet: Boolean = false,
    onQuietChanged: ((Boolean) -> Unit)? = null,
    muted: Boolean = false,
    jobs: JobsState = JobsState(),
    feed: List<JobFeedEntry> = emptyList(),
    done: List<DoneCard> = emptyList(),
    onOpenJob: (jobId: String) -> Unit = {},
    onHeaderTap: () -> Unit = {},
    listening: Listening? = null,
    onMicTap: (() -> Unit)? = null,
    queue: AttachmentQueue? = null,
    footer: (@Composable () -> Unit)? = null,
    overlay: (@Composable () -> Unit)? = null,
    emptyState: (@Composable () -> Unit)? = null,
    onReport: (suspend (AiReportSubject, AiReportReason, String?) -> AiReportOutcome)? = null,
    onPinnedTap: (Pinned.Value) -> Unit = {},
    work: WorkSession.State = WorkSession.State(),
    workActions: WorkActions? = null,
    busy: Boolean = false,
) {
    // The quiet value last picked from the header pill, and whether its
    // confirmation line is showing.
    var quietPill by remember { mutableStateOf(false) }
    var quietTransient by remember { mutableStateOf(false) }
    // Counts Quiet flips, so each flip restarts the hide timer.
    var quietFlips by remember { mutableStateOf(0) }
    // Keyed on the flip count, so every flip cancels a pending delay and starts a fresh 1500 ms.
    // At the first composition the count is 0 and quietTransient is false, so nothing waits.
    LaunchedEffect(quietFlips) {
        if (quietTransient) {
            delay(1500)
            quietTransient = false
        }
    }
    // The finding being reported, and how many reports were filed.
    var reportSubject by remember { mutableStateOf<AiReportSubject?>(null) }
    var reportCount by remember { mutableStateOf(0) }

    // Forwards the change and flashes the confirmation line.
    val handleQuiet =
        onQuietChanged?.let { forward ->
            remember(forward) {
                { next: Boolean ->
                    forward(next)
                    // The picked value is stored before the line shows, so the text names the new
                    // setting rather than the old one.
                    quietPill = next
                    quietTransient = true
                    // The count moves even when the same value is picked twice, which the effect
                    // above needs to restart its timer.
                    quietFlips += 1
                }
            }
        }
    Column(
        modifier = Modifier.fillMaxSize().background(Palette.ground),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // The header is enabled only while the screen is enabled and state.linkOpen is false.
        Header(
            title,
            enabled && !state.linkOpen,
            quiet,
            handleQuiet,
            HeaderWork(work.board, jobs.sessions),
            onHeaderTap,
            listening,
            onMicTap,
            compact = false,
        )
        // Quiet's confirmation, centered and fading in and out.
        AnimatedVisibility(
            visible = quietTransient,
            modifier = Modifier.align(Alignment.CenterHorizontally),
            enter = fadeIn(),
            exit = fadeOut(),
        ) {
            Text(
                text =
                    stringResource(
                        if (quietPill) {
                            R.string.conversation_quiet_on
                        } else {
                            R.string.conversation_quiet_off
                        },
                    ),
                modifier =
                    Modifier
                        .clip(CircleShape)
                        .background(Palette.raised)
                        .padding(horizontal = 16.dp, vertical = 8.dp),
                color = Palette.ink,
                style = RelayType.body,
            )
        }
        ReportThanks(reportCount, Modifier.align(Alignment.CenterHorizontally))
        // Quiet's unheard row, offering to turn Quiet off.
        AnimatedVisibility(
            visible = SilentMode.Unheard.shows(quiet, muted, false) && handleQuiet != null,
            enter = fadeIn(),
            exit = fadeOut(),
        ) {
            // handleQuiet is remembered per forwarding callback, so this lambda stays stable until
            // that callback changes.
            val turnOff: () -> Unit = remember(handleQuiet) { { handleQuiet?.invoke(false) } }
            QuietUnheardRow(
                stringRes = "home.quiet_off",
                onTurnOff = turnOff,
                modifier = Modifier.padding(horizontal = 20.dp),
            )
        }
        // The job faces row under the header; tapping a face with a job
        // peeks at it, otherwise the job opens.
        val peekingState = rememberSaveable { mutableStateOf<String?>(null) }
        // Saveable, so the peeked job id survives recreation of the screen.
        var peeking by peekingState
        // Recomputed only when the board or the sessions change.
        val faces =
            remember(work.board, jobs.sessions) {
                WorkFaces.of(work.board, jobs.sessions)
            }
        AnimatedVisibility(
            visible = workActions != null && faces.isNotEmpty(),
            enter = fadeIn(),
            exit = fadeOut(),
        ) {
            workActions?.let {
                Box(modifier = Modifier.padding(bottom = 8.dp), contentAlignment = Alignment.TopStart) {
                    // The lambda writes through peekingState's delegate, so it is re-remembered
                    // when that holder changes. A face with no job opens straight away. Any other
                    // face sets the peek id.
                    val openFace = remember(onOpenJob, peekingState) {
                        { face: WorkFace ->
                            if (face.job == null) onOpenJob(face.id) else peeking = face.id
                        }
                    }
                    WorkFacesRow(faces = faces, peeking = peeking, actions = it, onTap = openFace)
                }
            }
        }
        WorkSaidLine(WorkSaid.underFaces(work.said))
        // The peek sheet for the job being peeked at.
        workActions?.let {
            // Copied to a local so the null check holds for the sheet below.
            val peek = peeking
            if (peek != null) {
                // If the application is not a RelayApplication, the sheet gets an empty
                // FeedSession.State() instead of the live feed.
                val app = LocalContext.current.applicationContext as? RelayApplication
                val box = app?.conversation?.feed?.collectAsState()
                val feedNow = box?.value ?: FeedSession.State()
                // Clearing the id removes the sheet on the next composition.
                val close = remember(peekingState) { { peeking = null } }
                WorkPeekSheet(
                    jobId = peek,
                    work = work,
                    jobs = jobs,
                    ui = state,
                    feed = feedNow,
                    actions = it,
                    onClose = close,
                )
            }
        }
        UpdateNotice()
        PhoneFullNotice()
        CaptureStoppedNotice()
        // The pinned card shows a voice notice when a turn ended with one,
        // otherwise the import line while an import is known.
        val app = LocalContext.current.applicationContext as? RelayApplication
        val imports = app?.imports?.state?.collectAsState()?.value
        val voiceBridge = app?.conversation
        val notice = voiceBridge?.voice?.collectAsState()?.value?.endSentence
        Box(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 20.dp).padding(bottom = 8.dp),
            contentAlignment = Alignment.TopStart,
        ) {
            // The slot key follows the same precedence as the content below. A voice notice keys
            // as "voice:" plus its name, otherwise the import key, so switching between them
            // changes the key.
            PinnedLiveCard(
                pinned = state.pinnedValue,
                slotKey =
                    notice?.let { "voice:${it.name}" }
                        ?: ImportNotice.of(imports),
                running = imports?.running == true,
                importLine = {
                    if (imports != null) {
                        val dismiss: () -> Unit = remember(app) { { app?.imports?.dismiss() } }
                        ImportLine(imports, dismiss)
                    }
                },
                onTap = onPinnedTap,
            ) {
                // A voice notice needs both the notice and the bridge. Only without a notice does
                // the import line show.
                if (notice != null && voiceBridge != null) {
                    val action = remember(voiceBridge) { voiceBridge::onVoiceNoticeTap }
                    VoiceNotice(notice, action)
                } else if (imports != null) {
                    val dismiss: () -> Unit = remember(app) { { app?.imports?.dismiss() } }
                    ImportLine(imports, dismiss)
                }
            }
        }
        // The plain empty state paints only when no emptyState slot and no
        // footer is given.
        val showEmpty = emptyState == null && footer == null
        // Takes all the height left over, which keeps footer, overlay and composer at the bottom.
        Box(Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.TopStart) {
            // An empty, idle conversation with an emptyState slot shows the slot.
            if (state.lines.isEmpty() && !state.working && !state.answerHeld && emptyState != null) {
                Box(Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 16.dp), contentAlignment = Alignment.TopStart) {
                    emptyState()
                }
            } else if (state.lines.isEmpty() && !state.working && !state.answerHeld) {
                // Empty and idle with no emptyState slot. The stock icon paints only when no
                // footer is given either, so a footer leaves this area blank.
                if (showEmpty) {
                    EmptyState(
                        icon = Icons.Outlined.ChatBubbleOutline,
                        descriptionRes = R.string.empty_conversation,
                        modifier = Modifier.align(Alignment.Center),
                    )
                }
            } else {
                // Null when onReport is null, so the lines get no way to pick a finding to report.
                val reportPick: ((AiReportSubject) -> Unit)? = onReport?.let {
                    remember { { subject: AiReportSubject -> reportSubject = subject } }
                }
                // Without onWords, spoken words go through onSend, and its Composed result is
                // dropped.
                val words: (String) -> Unit = onWords ?: remember(onSend) { { w: String -> onSend(w); Unit } }
                Lines(
                    state.lines,
                    state,
                    onCardPress,
                    onCardAction,
                    jobs,
                    onOpenJob,
                    queue,
                    feed,
                    done,
                    reportPick,
                    words,
                    work,
                    workActions,
                    title,
                    busy,
                    emptyState,
                )
            }
        }
        if (footer != null) footer()
        if (overlay != null) overlay()
        Composer(state.composer, onSend, onReset, queue)
    }
    // Copied to a local so the null check holds when the sheet is built.
    val subject = reportSubject
    // Composed after the Column, and only while a finding is picked and onReport exists.
    if (subject != null && onReport != null) {
        // A finished report clears the subject and bumps the count that ReportThanks reads.
        // Cancel, below, only clears the subject.
        val done = remember {
            { reportSubject = null; reportCount += 1 }
        }
        val cancel = remember { { reportSubject = null } }
        ReportSheet(subject = subject, onReport = onReport, onDismiss = done, onCancel = cancel)
    }
}

private const val WORK_MARK_SIZE = 18
