/*
 * Composes the chat screen: a header with a Quiet toggle, a row of job faces, a pinned card and
 * notices, a scrolling transcript, and the composer, plus the report sheet and the job peek sheet.
 * ConversationScreen holds short-lived UI state (the Quiet confirmation, the picked report subject
 * and count, the peeked job id) and passes the conversation state and callbacks down to Header,
 * Lines and Composer. Lines turns conversation lines and the work board into rows and keeps a
 * reader who sits at the foot pinned there, using effects that watch drags, list growth and the
 * last row's height. RelayLine and YourLine open LineMenu on a long press. The composer sends
 * through onSend and clears the draft only when the result is Composed.Ready.
 */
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
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.outlined.MoreHoriz
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import glass.relay.app.telemetry.tapClickable
import glass.relay.bridge.steer.ControlKind
import androidx.compose.foundation.interaction.DragInteraction
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material.icons.outlined.ArrowDownward
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.snapshotFlow
import glass.relay.bridge.conversation.ConversationLine
import glass.relay.bridge.conversation.ConversationRow
import glass.relay.bridge.conversation.ConversationRows
import glass.relay.bridge.conversation.work
import glass.relay.bridge.jobs.WorkerCard
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.runtime.MutableState
import glass.relay.app.telemetry.tapCombinedClickable
import glass.relay.bridge.report.AiReport
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.outlined.ErrorOutline
import glass.relay.bridge.conversation.ChatMarkdown
import glass.relay.bridge.conversation.Conversation
import androidx.compose.ui.platform.LocalClipboardManager
import glass.relay.bridge.conversation.Reaction
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material.icons.outlined.KeyboardArrowDown
import androidx.compose.material.icons.outlined.KeyboardArrowUp
import androidx.compose.material3.CircularProgressIndicator
import glass.relay.bridge.conversation.WorkFold
import glass.relay.bridge.conversation.markKey
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Constraints
import glass.relay.bridge.conversation.middleCut
import glass.relay.bridge.conversation.StepPhrase
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.outlined.ArrowUpward
import androidx.compose.material.icons.outlined.Mic
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import glass.relay.app.RelayPrefs
import glass.relay.bridge.conversation.ComposerNote
import glass.relay.bridge.day.PhotoRoll
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.ui.res.pluralStringResource
import glass.relay.app.telemetry.Taps
import glass.relay.bridge.glasses.ImportFailure
import glass.relay.bridge.glasses.ImportState
import glass.relay.bridge.shell.ShellKeyboard
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.ui.ExperimentalComposeUiApi
import glass.relay.bridge.live.LiveScreenCard

/**
 * Nullable callbacks switch features on and off. A null onQuietChanged leaves handleQuiet null, so
 * neither the ⋯ menu, the Quiet confirmation nor the unheard row can appear. A null workActions
 * hides the faces row and the peek sheet. A null onReport means no line can be reported.
 */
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
    onOpenSettings: (() -> Unit)? = null,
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
    // quietTransient is set only inside handleQuiet and cleared by the timer effect below.
    var quietTransient by remember { mutableStateOf(false) }
    // Counts Quiet flips, so each flip restarts the hide timer.
    var quietFlips by remember { mutableStateOf(0) }
    // The effect is keyed on the flip counter, not on quietTransient, so a second flip cancels the
    // running delay and starts a new one. For example, flips at 0 ms and 1000 ms hide the line at
    // 2500 ms, not at 1500 ms.
    LaunchedEffect(quietFlips) {
        // On first composition the counter is 0 and quietTransient is false, so nothing is
        // scheduled until the pill is used.
        if (quietTransient) {
            delay(1500)
            quietTransient = false
        }
    }
    // The finding being reported, and how many reports were filed.
    var reportSubject by remember { mutableStateOf<AiReportSubject?>(null) }
    // reportCount only grows, by one each time ReportSheet calls onSent. ReportThanks receives it
    // below.
    var reportCount by remember { mutableStateOf(0) }

    // Forwards the change and flashes the confirmation line.
    val handleQuiet =
        onQuietChanged?.let { forward ->
            remember(forward) {
                { next: Boolean ->
                    forward(next)
                    // The parent is told first. Then the picked value is recorded, the line is
                    // shown and the counter is bumped. The bump is what restarts the hide timer
                    // above.
                    quietPill = next
                    quietTransient = true
                    quietFlips += 1
                }
            }
        }
    Column(
        modifier = Modifier.fillMaxSize().background(Palette.ground),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // The status line may show only while the screen is enabled and state.linkOpen is false.
        // The quiet flag goes in as compact and handleQuiet as the menu action. showImport is
        // false because this screen shows the import line inside the pinned card further down.
        Header(
            title,
            enabled && !state.linkOpen,
            quiet,
            handleQuiet,
            HeaderWork(work.board, jobs.sessions),
            onHeaderTap,
            listening,
            showImport = false,
            onOpenSettings = onOpenSettings,
        )
        // Quiet's confirmation, centered and fading in and out.
        AnimatedVisibility(
            visible = quietTransient,
            modifier = Modifier.align(Alignment.CenterHorizontally),
            enter = fadeIn(),
            exit = fadeOut(),
        ) {
            // The wording follows quietPill, the value handleQuiet last recorded, rather than the
            // quiet parameter. The line therefore names the value just picked.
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
        // ReportThanks gets the running count of sent reports, centred under the header.
        ReportThanks(reportCount, Modifier.align(Alignment.CenterHorizontally))
        // Quiet's unheard row, offering to turn Quiet off.
        AnimatedVisibility(
            visible = SilentMode.Unheard.shows(quiet, muted, false) && handleQuiet != null,
            enter = fadeIn(),
            exit = fadeOut(),
        ) {
            // Remembered against handleQuiet so the row's callback stays stable. Turning Quiet off
            // here goes through handleQuiet, so the confirmation line flashes just as it does from
            // the menu.
            val turnOff: () -> Unit = remember(handleQuiet) { { handleQuiet?.invoke(false) } }
            QuietUnheardRow(
                id = "home.quiet_off",
                onTurnOff = turnOff,
                modifier = Modifier.padding(horizontal = 20.dp),
            )
        }
        // The job faces row under the header; tapping a face with a job
        // peeks at it, otherwise the job opens.
        val peekingState = rememberSaveable { mutableStateOf<String?>(null) }
        // rememberSaveable keeps the peeked job id through activity recreation, so an open peek
        // sheet is composed again afterwards.
        var peeking by peekingState
        val faces =
            remember(work.board, jobs.sessions) {
                // WorkFaces.of runs again only when the board or the job sessions change.
                WorkFaces.of(work.board, jobs.sessions)
            }
        // The faces row needs both a workActions and at least one face.
        AnimatedVisibility(
            visible = workActions != null && faces.isNotEmpty(),
            enter = fadeIn(),
            exit = fadeOut(),
        ) {
            // The let gives a non-null workActions inside the animated content.
            workActions?.let {
                Box(modifier = Modifier.padding(bottom = 8.dp), contentAlignment = Alignment.TopStart) {
                    // A face without a job opens that job by its id through onOpenJob. A face with
                    // a job instead records its id in peeking, which composes WorkPeekSheet below.
                    // The write goes through the delegate into peekingState, which is why that
                    // holder is a remember key.
                    val openFace = remember(onOpenJob, peekingState) {
                        { face: WorkFace ->
                            if (face.job == null) onOpenJob(face.id) else peeking = face.id
                        }
                    }
                    // selectedId receives the id currently peeked at, or null.
                    WorkFacesRow(faces = faces, selectedId = peeking, actions = it, onPeek = openFace)
                }
            }
        }
        // WorkSaidLine gets whatever WorkSaid.underFaces picks from work.said.
        WorkSaidLine(WorkSaid.underFaces(work.said))
        // The peek sheet for the job being peeked at.
        workActions?.let {
            // Copied to a local because peeking is a delegated property and cannot be smart-cast.
            val peek = peeking
            if (peek != null) {
                // The feed state comes from the application's conversation bridge when the
                // application is a RelayApplication. Otherwise a default FeedSession.State()
                // stands in, so the sheet still composes.
                val app = LocalContext.current.applicationContext as? RelayApplication
                val box = app?.conversation?.feed?.collectAsState()
                val feedNow = box?.value ?: FeedSession.State()
                // Clearing peeking removes the sheet on the next composition.
                val close = remember(peekingState) { { peeking = null } }
                WorkPeekSheet(
                    jobID = peek,
                    work = work,
                    jobs = jobs,
                    conversation = state,
                    feed = feedNow,
                    actions = it,
                    onClose = close,
                )
            }
        }
        // Three notices with no inputs, stacked in this order above the pinned card.
        UpdateNotice()
        PhoneFullNotice()
        CaptureStoppedNotice()
        // The pinned card shows a voice notice when a turn ended with one,
        // otherwise the import line while an import is known.
        val app = LocalContext.current.applicationContext as? RelayApplication
        // These stay null when the application is not a RelayApplication, and then the pinned card
        // gets no import status and no voice notice.
        val imports = app?.imports?.state?.collectAsState()?.value
        val voiceBridge = app?.conversation
        // Only the voice state's endSentence matters here. A non-null value means a voice notice
        // is pending.
        val notice = voiceBridge?.voice?.collectAsState()?.value?.endSentence
        Box(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 20.dp).padding(bottom = 8.dp),
            contentAlignment = Alignment.TopStart,
        ) {
            // The status string prefers the voice notice: a notice named X gives "voice:X". Only
            // without a notice does ImportNotice.of(imports) supply it. active is true only while
            // an import is running.
            PinnedLiveCard(
                value = state.pinnedValue,
                status =
                    notice?.let { "voice:${it.name}" }
                        ?: imports?.let(ImportNotice::of),
                active = imports?.running == true,
                importLine = {
                    if (imports != null) {
                        val dismiss: () -> Unit = remember(app) { { app?.imports?.dismiss() } }
                        ImportLine(imports, dismiss)
                    }
                },
                onCopied = onPinnedTap,
            ) {
                // The body keeps the same priority as the status: the voice notice first, the
                // import line only when there is no notice.
                if (notice != null && voiceBridge != null) {
                    // The bound dismiss reference is remembered per bridge, so VoiceNotice gets a
                    // stable callback.
                    val action = remember(voiceBridge) { voiceBridge::dismissVoiceNotice }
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
        // weight(1f) gives the transcript all the height left over by the header, notices, footer,
        // overlay and composer.
        Box(Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.TopStart) {
            // An empty, idle conversation with an emptyState slot shows the slot.
            if (state.lines.isEmpty() && !state.working && !state.answerHeld && emptyState != null) {
                Box(Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 16.dp), contentAlignment = Alignment.TopStart) {
                    emptyState()
                }
            } else if (state.lines.isEmpty() && !state.working && !state.answerHeld) {
                // With no slot, the built-in empty state draws only when there is also no footer.
                // With a footer and no slot, the area stays blank.
                if (showEmpty) {
                    EmptyState(
                        glyph = Icons.Outlined.ChatBubbleOutline,
                        line = R.string.empty_conversation,
                        modifier = Modifier.align(Alignment.Center),
                    )
                }
            } else {
                // Picking a subject only stores it. The non-null reportSubject then opens
                // ReportSheet after the column.
                val reportPick: ((AiReportSubject) -> Unit)? = onReport?.let {
                    remember { { subject: AiReportSubject -> reportSubject = subject } }
                }
                // Without onWords, steering words are sent through onSend and its Composed result
                // is dropped. Further down, busy is passed as Lines' compact argument and
                // emptyState as its header.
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
        // Footer and overlay are column children, laid out in this order between the transcript
        // and the composer.
        if (footer != null) footer()
        if (overlay != null) overlay()
        // onReset becomes the composer's onConsent, the action behind the talk control shown while
        // the draft is empty.
        Composer(state.composer, onSend, onReset, queue)
    }
    // The report sheet shows only while a subject is picked and onReport is set. A sent report
    // clears the subject and adds one to reportCount. Closing only clears the subject.
    val subject = reportSubject
    if (subject != null && onReport != null) {
        // The remember needs no keys because the lambdas write only to this screen's own state
        // holders.
        val done = remember {
            { reportSubject = null; reportCount += 1 }
        }
        val cancel = remember { { reportSubject = null } }
        ReportSheet(subject = subject, send = onReport, onSent = done, onClose = cancel)
    }
}

private const val WORK_MARK_SIZE = 18

/**
 * The conversation header: the name under a small FaceMark, an optional
 * [extraContent] slot and ⋯ menu at the top right, the status line and,
 * when [showImport] is set, the import line.
 */
@Composable
fun Header(
    name: String,
    showStatus: Boolean,
    compact: Boolean,
    onMenuAction: ((Boolean) -> Unit)?,
    work: HeaderWork? = null,
    onStatusTap: () -> Unit = {},
    listening: Listening? = null,
    onStatusRetry: (() -> Unit)? = null,
    extraContent: (@Composable () -> Unit)? = null,
    // false hides the import line below the status
    showImport: Boolean = true,
    // the ⋯ menu's Settings item; null leaves it out
    onOpenSettings: (() -> Unit)? = null,
) {
    // Import state, the import tap and the glasses status are read only when the application is a
    // RelayApplication. Otherwise they are null, and the menu content receives nulls.
    val context = LocalContext.current
    val application = context.applicationContext as? RelayApplication
    val imports = application?.imports
    val importState = imports?.state?.collectAsState()
    val importTap = application?.let { rememberImportTap(it) }
    val glassesStatus = application?.glasses?.status?.collectAsState()
    // macLinked is true only when the glasses status reports connected. A missing status counts as
    // not linked.
    val macLinked = glassesStatus?.value?.connected == true
    Box(Modifier.fillMaxWidth()) {
        if (extraContent != null)
            // The end padding keeps the slot clear of the ⋯. With the menu it is 44 + 8 = 52.dp:
            // the button's width plus its own 8.dp inset. Without the menu it is 8.dp.
            Box(
                Modifier
                    .align(Alignment.TopEnd)
                    // in from the right past the ⋯ when it shows
                    .padding(end = (if (onMenuAction != null) 44.dp else 0.dp) + 8.dp, top = 4.dp)
            ) { extraContent() }
        // The ⋯ button and its menu, including the reconnect item, exist only when onMenuAction is
        // non-null.
        if (onMenuAction != null) {
            // the ⋯ opens the chat menu
            val chatMenuState = remember { mutableStateOf(false) }
            var chatMenu by chatMenuState
            // One string serves as both the click label and the content description.
            val moreDesc = stringResource(R.string.conversation_more)
            // A 44.dp touch target around an 18.dp icon. The icon's own description is null, so
            // the button is announced once, through the box's semantics.
            Box(
                Modifier
                    .align(Alignment.TopEnd)
                    .padding(end = 8.dp, top = 4.dp)
                    .size(44.dp)
                    .tapClickable(
                        "home.menu",
                        ControlKind.SET,
                        label = moreDesc,
                        role = Role.Button,
                        onClick = { chatMenu = true },
                    ).semantics { contentDescription = moreDesc },
                contentAlignment = Alignment.Center,
            ) {
                Icon(
                    imageVector = Icons.Outlined.MoreHoriz,
                    contentDescription = null,
                    modifier = Modifier.size(18.dp),
                    tint = Palette.ink,
                )
                // Composed inside the ⋯ box, so the menu opens anchored to that button.
                DropdownMenu(
                    expanded = chatMenu,
                    onDismissRequest = { chatMenu = false },
                    containerColor = Palette.raised,
                ) {
                    // Quiet, import from the glasses and Settings; compact carries the quiet value
                    // and onMenuAction flips it.
                    with(HeaderMenuContent(onMenuAction, compact, application, importState, macLinked, importTap, onOpenSettings, chatMenuState)) { invoke() }
                    // The reconnect item appears only when a retry callback is given. It closes
                    // the menu before calling the callback.
                    if (onStatusRetry != null) {
                        DropdownMenuItem(
                            text = { Text(stringResource(R.string.conversation_reconnect), color = Palette.ink) },
                            onClick = {
                                chatMenu = false
                                onStatusRetry()
                            },
                        )
                    }
                }
            }
        }
        // The centred column below the top-right controls holds the mark, the name, the status
        // and, when enabled, the import line.
        Column(
            Modifier
                .fillMaxWidth()
                .padding(horizontal = 20.dp, vertical = 12.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            FaceMark(Modifier.height(16.dp))
            Text(
                name,
                style = RelayType.rowTitle,
                color = Palette.ink
            )
            // null while the Mac's queue has nothing to report
            val status = HeaderStatus(work, listening, onStatusTap, onStatusRetry)
            // The reaching line shows only when showStatus is set and HeaderStatus returned null.
            AnimatedVisibility(
                visible = showStatus && status == null,
                enter = fadeIn(),
                exit = fadeOut(),
            ) {
                Text(
                    stringResource(R.string.conversation_reaching),
                    style = RelayType.meta,
                    color = Palette.inkMid,
                )
            }
            // ConversationScreen passes false here because its import line lives in the pinned
            // card.
            if (showImport) {
                importState?.value?.let { s ->
                    ImportLine(s) { application?.imports?.dismiss() }
                }
            }
        }
    }
}

// The transcript: a lazy column of conversation rows with their work cards.
// Follows the foot; the jump control appears when the reader is away from it.
@Composable
private fun Lines(
    list: List<ConversationLine>,
    state: ConversationState,
    onCardPress: (String, CardPress) -> Unit,
    onAction: (String, String) -> Unit,
    jobs: JobsState,
    onOpenJob: (String) -> Unit,
    queue: AttachmentQueue?,
    feed: List<JobFeedEntry>,
    doneCards: List<DoneCard>,
    onReport: ((AiReportSubject) -> Unit)? = null,
    onSteer: ((String) -> Unit)? = null,
    workState: WorkSession.State = WorkSession.State(),
    actions: WorkActions? = null,
    title: String = "Relay",
    compact: Boolean = false,
    header: (@Composable () -> Unit)? = null,
) {
    // Uploads come from the attachment queue's state. Without a queue, the map is empty.
    val uploads = queue?.state?.collectAsState()?.value?.uploads ?: emptyMap()
    // Whether the missing sheet is open.
    val missing = remember { mutableStateOf(false) }
    var missingShown by missing
    if (missingShown) {
        MissingSheet { missingShown = false }
    }

    // Taken once per list change instead of on every recomposition.
    val stamp = remember(list) { System.currentTimeMillis() }

    // Queued command proposals join the rows only where this surface can
    // act on them: `actions` non-null.
    val proposals =
        if (actions !=
            null
        ) {
            // remember compares keys with equals, and lists compare by contents. A fresh list
            // holding the same proposals therefore does not rebuild the rows.
            workState.board.proposals
                .values
                .toList()
        } else {
            emptyList()
        }
    // Rows rebuild when the list, the working flag, the stamp or the proposals change. The list
    // state then starts at rows.size - 1, plus one for a header. For example, 10 rows with a
    // header start at index 10, the last of 11 items, and no rows without a header clamp to 0
    // rather than -1.
    val rows =
        remember(
            list,
            state.working,
            stamp,
            proposals,
        ) { ConversationRows.of(list, state.working, stamp, proposals = proposals) }
    // Starts at the foot: the last row, plus one slot for the header when given.
    val lazyState = rememberLazyListState(maxOf(0, rows.size - 1 + (if (header != null) 1 else 0)))
    // A composition-bound scope for the jump button's scroll, so a scroll started by a tap is
    // cancelled when Lines leaves the composition.
    val canceller = rememberCoroutineScope()

    // True while the reader is at the foot.
    var readerAtFoot by remember { mutableStateOf(true) }
    // Set once the list has been positioned at the foot for the first time.
    var opened by remember { mutableStateOf(false) }

    // Scrolls to the foot and marks the reader as being there.
    val follow =
        remember<suspend (Boolean) -> Unit>(lazyState) {
            { animate ->
                lazyState.scrollToFoot(animate)
                // Set only after the scroll finishes. A cancelled scroll throws before this line
                // and leaves the flag as it was.
                readerAtFoot = true
            }
        }

    // Tracks whether the reader is dragging the list.
    var dragged
    by
        remember { mutableStateOf(false) }
    // Drag start sets the flag, and stop or cancel clears it. Because it is snapshot state, the
    // next effect's snapshotFlow sees each change.
    LaunchedEffect(lazyState) {
        lazyState.interactionSource
            .interactions
            .collect { interaction ->
                if (interaction is DragInteraction.Start) {
                    dragged = true
                } else if (interaction is DragInteraction.Stop || interaction is DragInteraction.Cancel) {
                    dragged = false
                }
            }
    }
    // readerAtFoot is recomputed only while a reader's drag and its following fling are in
    // progress. Scrolls made by follow do not reach this branch, since follow sets the flag
    // itself.
    LaunchedEffect(lazyState) {
        // Set while a reader gesture is followed to its end.
        var readerScrolling = false
        // The third value, footBelowPx, is ignored in collect, but including it makes the flow
        // emit when layout moves the foot during a gesture.
        snapshotFlow { Triple(dragged, lazyState.isScrollInProgress, lazyState.footBelowPx()) }
            .collect { (interacting, scrolling, _) ->
                if (interacting) readerScrolling = true
                if (readerScrolling) {
                    readerAtFoot = !lazyState.canScrollForward
                    if (!interacting && !scrolling) readerScrolling = false
                }
            }
    }

    // When the transcript grows or the turn changes: the first time, jump to
    // the foot without animation and mark the list opened; afterwards follow
    // only while the reader is at the foot.
    LaunchedEffect(list.size, list.lastOrNull()?.text?.length, state.working, state.answerHeld) {
        // Waits until the list reports at least one item, so the first positioning never runs
        // against an empty layout.
        snapshotFlow { lazyState.layoutInfo.totalItemsCount }.first { it > 0 }
        // The effect restarts on a new line count, on growth of the last line's text, on a working
        // change or on an answerHeld change. For example, a last line going from 120 to 180
        // characters restarts it and, with the reader at the foot, animates to the new foot.
        if (opened) {
            if (readerAtFoot) follow(true)
        } else {
            // The first positioning jumps without animation and then marks the list opened, so
            // later changes only follow a reader who is at the foot.
            follow(false)
            opened = true
        }
    }

    // Follows height changes of the last row while the reader is at the foot.
    LaunchedEffect(lazyState) {
        // Only real size changes of the last item reach collect. Follow is skipped before the list
        // opens, while the reader is away and during any scroll, so it never fights a gesture.
        snapshotFlow { lazyState.lastItemSize() }
            .filterNotNull()
            .distinctUntilChanged()
            .collect {
                if (!opened || !readerAtFoot || lazyState.isScrollInProgress) return@collect
                follow(true)
            }
    }

    // True only when the last row is a Work row whose fold is live.
    val liveWork = (rows.lastOrNull() as? ConversationRow.Work)?.fold?.live == true
    // Each Job row with a work step is mapped to a WorkerCard. Rows without work, and steps for
    // which WorkerCard.of returns null, are dropped.
    val cards =
        remember(rows, jobs.sessions, feed, doneCards) {
            rows
                .mapNotNull { (it as? ConversationRow.Job)?.line?.work }
                .mapNotNull { WorkerCard.of(it, jobs.sessions, feed, doneCards) }
        }
    // WorkerCard.newestRunning picks from these cards. The result is passed to the item builder.
    val newestRunning = WorkerCard.newestRunning(cards)
    // rememberLiveScreens gets the jobs' live screens and whether the foot browser shows,
    // according to the cards.
    val shown = rememberLiveScreens(jobs.liveScreens, WorkerCard.footBrowserShows(cards))
    val board = shown.board
    val keys = rows.map { it.key }
    // The board decides from the row keys which cards sit at the list's foot.
    val listAtFoot = board.cardsAtFoot(keys)

    // Live screen cards appearing, held or moving to the foot shove the
    // layout; keep a reader at the foot pinned there.
    LaunchedEffect(shown.board.cards.size, shown.held.size, shown.foot != null) {
        // The effect is keyed on counts and on whether a foot card exists, not on card contents.
        // It only follows when the list is opened and the reader is at the foot.
        if (opened && readerAtFoot) follow(true)
    }

    Box(Modifier.fillMaxSize()) {
        // Spacing aligned to the bottom keeps a short transcript packed against the composer
        // instead of the top.
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            state = lazyState,
            contentPadding =
                PaddingValues(
                    horizontal = 20.dp,
                    vertical = 16.dp,
                ),
            verticalArrangement = Arrangement.spacedBy(16.dp, Alignment.Bottom),
        ) {
            // The builder adds items to this LazyColumn's scope, passed in as lazyListScope.
            buildConversationItems(
                header = header,
                rows = rows,
                listAtFoot = listAtFoot,
                shown = shown,
                state = state,
                liveWork = liveWork,
                newestRunning = newestRunning,
                onCardPress = onCardPress,
                onAction = onAction,
                onOpenJob = onOpenJob,
                onReport = onReport,
                onSteer = onSteer,
                workState = workState,
                actions = actions,
                title = title,
                compact = compact,
                cards = cards,
                uploads = uploads,
                queue = queue,
                missing = missing,
                stamp = stamp,
                lazyListScope = this,
            )
        }

        // The jump control sits at the bottom end while the reader is away
        // from the foot; tapping it follows the foot with animation.
        val behind = !readerAtFoot
        // Shown exactly while readerAtFoot is false. Only the reader-gesture tracking above sets
        // it false.
        AnimatedVisibility(
            visible = behind,
            modifier =
                Modifier
                    .align(Alignment.BottomEnd)
                    .padding(
                        end = 24.dp,
                        bottom =
                            16.dp,
                    ),
            enter = fadeIn(),
            exit = fadeOut(),
        ) {
            // One string serves as both the click label and the content description.
            val label = stringResource(R.string.job_newest)
            val tapScope = canceller
            val tapFollow = follow
            // A tap launches follow(true) in the composition scope. When the scroll ends,
            // readerAtFoot turns true and the button fades out.
            Box(
                modifier =
                    Modifier
                        .size(44.dp)
                        .clip(CircleShape)
                        .background(Palette.surface)
                        .tapClickable(
                            id = "chat.newest",
                            kind = ControlKind.GO,
                            label = label,
                            role = Role.Button,
                            onClick = { tapScope.launch { tapFollow(true) } },
                        ).semantics { contentDescription = label },
                contentAlignment = Alignment.Center,
            ) {
                Icon(
                    Icons.Outlined.ArrowDownward,
                    contentDescription = null,
                    modifier = Modifier.size(18.dp),
                    tint = Palette.ink,
                )
            }
        }
    }
}

/**
 * Returns null when reporting is off or AiReport.subject finds nothing to report in the line.
 * Otherwise the subject is computed once, now, and the returned lambda hands that same subject to
 * onReport on every call.
 */
fun reportOf(line: ConversationLine, onReport: ((AiReportSubject) -> Unit)?): (() -> Unit)? {
    if (onReport == null) {
        return null
    }
    val subject = AiReport.subject(line)
    return subject?.let { s ->
        {
            onReport(s)
        }
    }
}

@Composable
fun ReportableCard(line: ConversationLine, onReport: (() -> Unit)?, content: @Composable () -> Unit) {
    // Without a report action the content is drawn bare, with no gesture handling at all.
    if (onReport == null) {
        content()
        return
    }
    var menuOpen by remember { mutableStateOf(false) }
    // A long press opens a LineMenu that offers only reporting. The tap handler is empty and
    // indication is null, so a tap shows no ripple.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .tapCombinedClickable(
                "chat.reportable_card.report",
                ControlKind.ANSWER,
                line.id,
                interactionSource = remember { MutableInteractionSource() },
                indication = null,
                label = null,
                onLongClickLabel = stringResource(R.string.report),
                onLongClick = { menuOpen = true },
                onClick = {},
            ),
    ) {
        content()
        // An empty hint is passed as the menu's copy text.
        LineMenu(
            line = line,
            expanded = menuOpen,
            onDismiss = { menuOpen = false },
            hint = "",
            onReport = onReport,
        )
    }
}

// One of your own lines, right-aligned; a long press opens the line menu.
@Composable
internal fun YourLine(
    line: ConversationLine,
    isSending: Boolean,
    isFailed: Boolean,
    content: @Composable () -> Unit = {},
) {
    // The long-press flag for this line's menu.
    var menu by remember { mutableStateOf(false) }
    Column(
        modifier = Modifier.fillMaxWidth(),
        horizontalAlignment = Alignment.End,
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        // The content slot draws above the bubble even when the line's text is empty.
        content()
        // The bubble, with its long press and menu, exists only for non-empty text.
        if (line.text.isNotEmpty()) {
            Box(
                Modifier
                    .padding(start = 32.dp)
                    .clip(RoundedCornerShape(22.dp))
                    .background(Palette.surface)
                    .tapCombinedClickable("chat.your_line", ControlKind.SET, line.id, onLongClick = { menu = true }, onClick = {})
                    .padding(horizontal = 16.dp, vertical = 12.dp),
            ) {
                Text(line.text, color = Palette.ink, style = RelayType.body)
                // This menu copies line.text as written, whereas RelayLine passes the markdown's
                // plain text.
                LineMenu(line, menu, { menu = false }, line.text)
            }
        }
        // Status below a failed or pending line.
        when {
            // When a line is both failed and sending, the failed status wins because it is checked
            // first.
            isFailed -> Row(Modifier.padding(top = 4.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                Icon(Icons.Outlined.ErrorOutline, null, Modifier.size(14.dp), tint = Palette.live)
                Text(stringResource(R.string.conversation_not_sent), color = Palette.live, style = RelayType.meta)
            }
            isSending -> Text(
                stringResource(R.string.conversation_sending), Modifier.padding(top = 4.dp),
                color = Palette.inkDim, style = RelayType.meta,
            )
        }
    }
}

// One conversation line: its photo or text, its long-press menu and its reaction chips.
@Composable
fun RelayLine(
    line: ConversationLine,
    onAction: (() -> Unit)? = null,
    onReact: ((String) -> Unit)? = null,
) {
    // menuOpen is shared by the photo and the text, so a long press on either opens the same menu.
    var menuOpen by remember { mutableStateOf(false) }
    val photo = line.photo
    // Keyed on the photo, so a new photo starts with no loaded file until ChatPhoto reports one.
    var photoFile by remember(photo) { mutableStateOf<ChatPictureFile?>(null) }
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Box(modifier = Modifier.fillMaxWidth(), contentAlignment = Alignment.TopStart) {
            Column(
                modifier = Modifier.fillMaxWidth(),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // A long press on the photo opens the line's menu; the loaded file is kept for it.
                if (photo != null) {
                    // Until onDrawn runs, photoFile is null and the menu gets no picture file.
                    ChatPhoto(
                        photo = photo,
                        onLongPress = { menuOpen = true },
                        onDrawn = { file -> photoFile = file },
                    )
                }
                // The text shows unless the line is a photo without any text.
                if (photo == null || line.text.isNotEmpty()) {
                    // A plain tap does nothing here. Only a long press opens the menu, as on the
                    // photo.
                    Box(
                        modifier =
                            Modifier.fillMaxWidth().tapCombinedClickable(
                                id = "chat.relay_line",
                                kind = ControlKind.SET,
                                item = line.id,
                                onClick = {},
                                onLongClick = { menuOpen = true },
                            ),
                        contentAlignment = Alignment.TopStart,
                    ) {
                        // The shown text is rendered; the menu copies from line.text instead.
                        ChatMarkdownText(source = line.shown)
                    }
                }
            }
        }

        // The menu sits under the line's content.
        LineMenu(
            line = line,
            expanded = menuOpen,
            onDismiss = { menuOpen = false },
            hint = ChatMarkdown.plainText(line.text),
            onReact = onReact.takeIf { Conversation.canReact(line) },
            onReport = onAction,
            flash = photoFile,
        )

        // Reactions by Relay and by the user, shown as chips beneath the line.
        val reactions =
            listOfNotNull(
                line.reactions.relay?.let { it to true },
                line.reactions.you?.let { it to false },
            )
        // Relay's reaction comes first, then yours. Each is paired with true when Relay reacted,
        // and lines without reactions add no row.
        if (reactions.isNotEmpty()) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(2.dp, Alignment.End),
            ) {
                // Each chip's description says who reacted with which emoji, because the emoji
                // alone does not say that.
                reactions.forEach { (emoji, byRelay) ->
                    val who =
                        if (byRelay) {
                            stringResource(R.string.conversation_relay_reacted, emoji)
                        } else {
                            stringResource(R.string.conversation_you_reacted, emoji)
                        }
                    Box(
                        modifier =
                            Modifier.clip(CircleShape)
                                .background(Palette.surface)
                                .padding(horizontal = 8.dp, vertical = 2.dp)
                                .semantics { contentDescription = who },
                        contentAlignment = Alignment.Center,
                    ) { Text(text = emoji, style = RelayType.meta) }
                }
            }
        }
    }
}

@Composable
private fun LineMenu(
    line: ConversationLine,
    expanded: Boolean,
    onDismiss: () -> Unit,
    hint: String,
    onReact: ((String) -> Unit)? = null,
    onReport: (() -> Unit)? = null,
    flash: ChatPictureFile? = null,
) {
    // The clipboard and the emoji-picker flag are handed to LineMenuContent. The picker itself is
    // composed here, outside the dropdown.
    val clipboard = LocalClipboardManager.current
    val picking = remember { mutableStateOf(false) }
    var pickingEmoji by picking

    // Picture actions are only needed when the line carries a photo.
    val pictureActions = if (line.photo != null) rememberChatPictureActions() else null

    DropdownMenu(
        expanded = expanded,
        onDismissRequest = onDismiss,
        containerColor = Palette.raised,
    ) {
        LineMenuContent(
            line = line,
            onReact = onReact,
            onClose = onDismiss,
            picture = flash,
            copy = hint,
            pictures = pictureActions,
            clipboard = clipboard,
            onReport = onReport,
            picking = picking,
        )
    }

    if (pickingEmoji && onReact != null) {
        // Remembered so the picker gets the same callbacks across recompositions.
        val dismissPicker = remember { { pickingEmoji = false } }
        // Keyed on line and onReact, so the callback reads the current reactions.you.
        // Reaction.pick gets the chosen emoji and your current reaction, and its result goes to
        // onReact.
        val pickEmoji = remember(line, onReact) {
            { emoji: String ->
                pickingEmoji = false
                // The picker closes before the reaction is sent.
                onReact(Reaction.pick(emoji, line.reactions.you))
            }
        }
        // The picker shows only while the flag is set and onReact exists. RelayLine supplies
        // onReact only when Conversation.canReact(line) is true.
        EmojiPicker(dismissPicker, pickEmoji)
    }
}

// Draws one work row: a header with an optional spinner, app marks and a summary,
// plus the expandable list of steps under it.
@Composable
internal fun WorkRow(fold: WorkFold) {
  // Saved per fold.id, so each fold keeps its open state through recreation, and a different fold
  // drawn in this slot starts closed.
  val open = rememberSaveable(fold.id) { mutableStateOf(false) }
  val drawn = appMarksDrawn()
  // Only a fold that opens gets the 44.dp minimum height along with the click that toggles it.
  val header =
    Modifier.fillMaxWidth().then(if (fold.opens) Modifier.heightIn(min = 44.dp) else Modifier)
  Column(verticalArrangement = Arrangement.spacedBy(4.dp), horizontalAlignment = Alignment.Start) {
    Row(
      header.then(
        if (fold.opens)
          Modifier.tapClickable(
            "chat.work_row.step_and_more",
            ControlKind.SET,
            fold.id,
            role = Role.Button,
          ) {
            // Each tap flips the fold between open and closed. The arrow icon below follows the
            // same value.
            open.value = !open.value
          }
        else Modifier
      ),
      verticalAlignment = Alignment.CenterVertically,
      horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
      // The spinner shows only while the fold is live.
      if (fold.live)
        CircularProgressIndicator(
          modifier = Modifier.size(14.dp),
          color = Palette.inkMid,
          strokeWidth = 1.5.dp,
        )
      AppMarkTile(fold.lead.markKey, 18.dp)
      val words = stepWords(fold.lead.phrase)
      // For example, if the lead step's words are "Reading file" and more is 3, the step_and_more
      // string is formatted with those words and 3. When more is 0, the words show alone.
      val head =
        if (fold.more != 0) stringResource(R.string.step_and_more, words, fold.more) else words
      Text(text = head, color = Palette.inkMid, style = RelayType.meta)
      if (fold.opens) {
        val icon =
          if (open.value) Icons.Outlined.KeyboardArrowUp else Icons.Outlined.KeyboardArrowDown
        Icon(
          imageVector = icon,
          contentDescription = null,
          modifier = Modifier.size(16.dp),
          tint = Palette.inkDim,
        )
      }
    }
    if (open.value) {
      // When any step shows a mark, steps without one get a spacer so their text lines up.
      val blankRows = fold.steps.any { drawn(it.markKey) }
      // Each step gets its own row, indented 12.dp under the header.
      fold.steps.forEach { step ->
        Row(
          modifier = Modifier.padding(start = 12.dp),
          verticalAlignment = Alignment.CenterVertically,
          horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
          // A step without a drawn mark gets an 18.dp spacer only when some other step has one.
          // When no step has a drawn mark, AppMarkTile is composed with the step's key.
          if (blankRows && !drawn(step.markKey)) Spacer(Modifier.size(18.dp))
          else AppMarkTile(step.markKey, 18.dp)
          Text(
            text = stepWords(step.phrase),
            color = Palette.inkMid,
            style = RelayType.meta,
          )
          // weight(1f, fill = false) lets the target take at most the width left in the row
          // without stretching. MiddleCutText then cuts to that width.
          step.shownTarget?.let { shown ->
            MiddleCutText(shown, Modifier.weight(1f, fill = false))
          }
        }
      }
    }
  }
}

/**
 * Single-line text middle-cut to the Composable's actual on-screen width. The fit test measures
 * the same string with the same style that is rendered, so what is kept fits.
 */
@Composable
private fun MiddleCutText(text: String, modifier: Modifier) {
    // The measurer is remembered, and the same style measures and draws the text.
    val measurer = rememberTextMeasurer()
    val style = RelayType.meta
    BoxWithConstraints(modifier) {
        // maxPx is in pixels, as is the measured width it is compared with.
        val maxPx = constraints.maxWidth
        // Measuring repeats only when the text or the available width changes.
        val shown = remember(text, maxPx) {
            // Unbounded width skips cutting. Otherwise middleCut keeps what its predicate accepts:
            // the width measured in one line must be at most maxPx.
            if (maxPx == Constraints.Infinity) text else
                middleCut(text) { measurer.measure(it, style).size.width <= maxPx }
        }
        Text(shown, style = style, color = Palette.inkDim, maxLines = 1, softWrap = false)
    }
}

/** A job row: the step phrase in words, then the job's shown target (if any) in monospace,
 *  ellipsized to one line. Nothing is shown when the line carries no work step. */
@Composable
internal fun JobRow(line: ConversationLine) {
    // A line without a work step returns before drawing anything.
    val job = line.work ?: return
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(stepWords(job.phrase), style = RelayType.meta, color = Palette.inkMid)
        // Unlike WorkRow's middle cut, this target is cut at its end, in monospace and on one
        // line.
        job.shownTarget?.let { target ->
            Text(
                target,
                style = RelayType.meta.copy(fontFamily = FontFamily.Monospace),
                color = Palette.inkDim, maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
}

/**
 * A when with no else branch compiles only when it covers every StepPhrase case. A new case
 * therefore needs a branch here.
 */
@Composable
internal fun stepWords(phrase: StepPhrase): String = when (phrase) {
    is StepPhrase.Readable -> phrase.text // the phrase carries its own label
    StepPhrase.StartedJob -> stringResource(R.string.step_started_job)
    StepPhrase.CouldNotStartJob -> stringResource(R.string.step_could_not_start_job)
    StepPhrase.CheckingJobs -> stringResource(R.string.step_checking_jobs)
    StepPhrase.StoppingJob -> stringResource(R.string.step_stopping_job)
    StepPhrase.SendingMessage -> stringResource(R.string.step_sending_message)
    StepPhrase.SearchingWeb -> stringResource(R.string.step_searching_web)
    StepPhrase.ReadingPage -> stringResource(R.string.step_reading_page)
    StepPhrase.UsingBrowser -> stringResource(R.string.step_using_browser)
    StepPhrase.LookingGlasses -> stringResource(R.string.step_looking_glasses)
    StepPhrase.LookingScreen -> stringResource(R.string.step_looking_screen)
    StepPhrase.TypingComputer -> stringResource(R.string.step_typing_computer)
    StepPhrase.TakingPicture -> stringResource(R.string.step_taking_picture)
    StepPhrase.RunningCommand -> stringResource(R.string.step_running_command)
    StepPhrase.ReadingFile -> stringResource(R.string.step_reading_file)
    StepPhrase.WritingFile -> stringResource(R.string.step_writing_file)
    StepPhrase.EditingFile -> stringResource(R.string.step_editing_file)
    StepPhrase.LookingPicture -> stringResource(R.string.step_looking_picture)
    StepPhrase.Remembering -> stringResource(R.string.step_remembering)
    StepPhrase.CheckingMemory -> stringResource(R.string.step_checking_memory)
    StepPhrase.LookingUpSignIn -> stringResource(R.string.step_looking_up_signin)
    StepPhrase.SigningIn -> stringResource(R.string.step_signing_in)
    StepPhrase.UpdatingCalendar -> stringResource(R.string.step_updating_calendar)
    StepPhrase.CheckingCalendar -> stringResource(R.string.step_checking_calendar)
    StepPhrase.UpdatingReminders -> stringResource(R.string.step_updating_reminders)
    StepPhrase.CheckingReminders -> stringResource(R.string.step_checking_reminders)
    StepPhrase.UpdatingNotes -> stringResource(R.string.step_updating_notes)
    StepPhrase.CheckingNotes -> stringResource(R.string.step_checking_notes)
    StepPhrase.UpdatingGoals -> stringResource(R.string.step_updating_goals)
    StepPhrase.CheckingGoals -> stringResource(R.string.step_checking_goals)
    StepPhrase.CheckingRoutines -> stringResource(R.string.step_checking_routines)
    StepPhrase.CheckingEmail -> stringResource(R.string.step_checking_email)
    StepPhrase.UsingPrinter -> stringResource(R.string.step_using_printer)
    StepPhrase.ShoppingList -> stringResource(R.string.step_shopping_list)
    StepPhrase.RecipePage -> stringResource(R.string.step_recipe_page)
    StepPhrase.EditingVideo -> stringResource(R.string.step_editing_video)
    StepPhrase.PostReady -> stringResource(R.string.step_post_ready)
}

/** Progress spinner next to the working label. */
@Composable
internal fun WorkingRow() {
    // The merged semantics give screen readers a single node labelled with the working text,
    // instead of a separate spinner and text.
    val s = stringResource(R.string.conversation_working)
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .semantics(mergeDescendants = true) { contentDescription = s },
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        CircularProgressIndicator(modifier = Modifier.size(14.dp), color = Palette.inkMid, strokeWidth = 1.5.dp)
        Text(text = s, color = Palette.inkMid, style = RelayType.meta)
    }
}

// The message composer: the draft field, the attachment and talk controls, and the send button.
@Composable
private fun Composer(
    note: ComposerNote?,
    onSubmit: (String) -> Composed,
    onConsent: (() -> Unit)?,
    attachments: AttachmentQueue?,
) {
    // The draft survives activity recreation through rememberSaveable.
    val draft = rememberSaveable { mutableStateOf("") }
    val att = attachments?.state?.collectAsState()?.value
    val pending = att?.pending ?: emptyList()
    // A pasted line waiting for a draft to receive it, and the field that draft lives in, so the
    // keyboard can follow the line.
    val handOver = att?.handedOver
    val draftFocus = remember { FocusRequester() }
    // Runs each time handOver changes. takeHandedOver is called only when handOver is non-null,
    // and PhotoRoll.draft builds the new draft from the current draft and the handed-over line's
    // text.
    LaunchedEffect(handOver) {
        val line = (if (handOver != null) attachments?.takeHandedOver() else null)
            ?: return@LaunchedEffect // Nothing landed; leave the draft, and the keyboard, alone.
        draft.value = PhotoRoll.draft(draft.value, line.line)
        // Wait a moment, then focus the field; focusing fails if the field isn't attached yet.
        delay(450)
        // requestFocus throws IllegalStateException when the requester is not attached to a field.
        // The catch leaves the line in the draft without focus.
        try {
            draftFocus.requestFocus()
        } catch (e: IllegalStateException) {
        }
    }
    // True for non-blank text or any pending attachment. For example, a draft of two spaces with
    // nothing pending gives false, so the IME send does nothing and the talk control or spacer
    // shows.
    val hasText = draft.value.isNotBlank() || pending.isNotEmpty()
    val context = LocalContext.current
    // Created once per composition from the first context it sees.
    val prefs = remember { RelayPrefs(context) }
    // Seeded from the preference once. Later changes come through onAttachExplained, which writes
    // both this state and the preference.
    val explained = remember { mutableStateOf(prefs.attachExplained) }
    // The attach doors; null when there is no attachment queue.
    val doors = attachments?.let { rememberAttachDoors(it) }
    val haptics = LocalHapticFeedback.current
    // A paste that landed: buzz once.
    val landed = att?.landed ?: 0
    // Keyed on the landed count, so each change to a positive count buzzes once. The starting
    // value 0 never buzzes.
    LaunchedEffect(landed) {
        if (landed > 0) haptics.performHapticFeedback(HapticFeedbackType.LongPress)
    }
    val keyboard = rememberKeyboardAway()
    // Remembered against the submit callback, the draft holder and the keyboard handle. The same
    // lambda serves the send button and the IME action.
    val send = remember(onSubmit, draft, keyboard) { { onComposerSend(onSubmit, keyboard, draft) } }

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(Palette.ground)
            .padding(horizontal = 20.dp, vertical = 8.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // A note about the composer, shown with an error icon above the field.
        if (note != null) {
            // The note row draws above the field whenever a note is present.
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                Icon(Icons.Outlined.ErrorOutline, null, Modifier.size(14.dp), Palette.live)
                Text(composerWords(note), color = Palette.live, style = RelayType.meta)
            }
        }
        // Says so when the tray refused an attachment.
        att?.limit?.let { AttachLimitLine(it) }
        // The pending row needs both a queue and at least one pending attachment.
        if (attachments != null && pending.isNotEmpty()) PendingRow(pending, attachments)
        // No start padding when the attach control leads the row; otherwise a 16.dp inset.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(24.dp))
                .background(Palette.surface)
                .padding(start = if (doors != null) 0.dp else 16.dp, end = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The "+" is shown only when there are doors to attach through.
            if (doors != null) {
                // The first argument tells AttachButton whether attaching was explained. Its
                // callback records that in memory and in the preferences.
                AttachButton(explained.value, { onAttachExplained(prefs, explained) }, doors)
            }
            // The field grows to at most five lines. Capitalisation is per sentence, and the IME's
            // send key is ignored while hasText is false.
            BasicTextField(
                value = draft.value,
                onValueChange = { draft.value = it },
                modifier = Modifier.weight(1f).focusRequester(draftFocus),
                textStyle = RelayType.body.copy(color = Palette.ink),
                keyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.Sentences, imeAction = ImeAction.Send),
                keyboardActions = KeyboardActions(onSend = { if (hasText) send() }),
                maxLines = 5,
                cursorBrush = SolidColor(Palette.ink),
                decorationBox = { inner ->
                    Box(modifier = Modifier.fillMaxWidth().padding(vertical = 12.dp), contentAlignment = Alignment.TopStart) {
                        // The placeholder checks isEmpty, not isBlank, so a draft of spaces hides
                        // it.
                        if (draft.value.isEmpty()) Text(stringResource(R.string.conversation_placeholder), color = Palette.inkDim, style = RelayType.body)
                        inner()
                    }
                },
            )
            // The trailing control: send when there is something to send, talk when onConsent is
            // given, and otherwise an 8 by 44 dp spacer that keeps the row's height.
            if (hasText) {
                val sendLabel = stringResource(R.string.conversation_send)
                // The 44.dp box is the touch target, and the 32.dp inner circle is what is drawn.
                Box(
                    modifier = Modifier
                        .size(44.dp)
                        .tapClickable("chat.composer.send", ControlKind.SEND, label = sendLabel, role = Role.Button, onClick = send)
                        .semantics { contentDescription = sendLabel },
                    contentAlignment = Alignment.Center,
                ) {
                    Box(
                        modifier = Modifier.size(32.dp).clip(CircleShape).background(Palette.ink),
                        contentAlignment = Alignment.Center,
                    ) { Icon(Icons.Outlined.ArrowUpward, null, Modifier.size(18.dp), Palette.ground) }
                }
            } else if (onConsent != null) {
                // No text yet: the control is talk; send appears once there is something to send.
                val talkLabel = stringResource(R.string.voice_talk)
                // The talk control only calls onConsent. It never reads the draft.
                Box(
                    modifier = Modifier.size(44.dp).tapClickable("chat.composer.talk", ControlKind.CONSENT, label = talkLabel, role = Role.Button, onClick = { onConsent() }).semantics { contentDescription = talkLabel },
                    contentAlignment = Alignment.Center,
                ) { Icon(Icons.Outlined.Mic, null, Modifier.size(22.dp), Palette.ink) }
            } else {
                Spacer(Modifier.size(width = 8.dp, height = 44.dp))
            }
        }
    }
}

// Plain read/write helpers for the screen's mutable state: always through `value`.
private fun readFlag(state: MutableState<Boolean>): Boolean = state.value

/**
 * Used by onAttachExplained to set the in-memory flag.
 */
private fun writeFlag(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

/**
 * Read by onComposerSend for the text to send.
 */
private fun composerText(state: MutableState<String>): String = state.value

/**
 * Written by onComposerSend to empty the draft after an accepted send.
 */
private fun setComposerText(state: MutableState<String>, value: String) {
    state.value = value
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun MissingSheet(onDismiss: () -> Unit) {
    // A sheet with only its title. Dismissing it calls onDismiss, which in Lines clears
    // missingShown.
    ModalBottomSheet(onDismissRequest = onDismiss, containerColor = Palette.raised) {
        Text(
            text = stringResource(R.string.sessions_missing_title),
            color = Palette.live,
            style = RelayType.title,
        )
    }
}

private fun setPickedFile(state: MutableState<ChatPictureFile?>, file: ChatPictureFile?) {
    state.value = file
}

/**
 * The whole send step: log, submit, clear on success, then maybe hide the keyboard.
 */
private fun onComposerSend(
    send: (String) -> Composed,
    keyboard: KeyboardAway,
    composer: MutableState<String>,
) {
    // The tap is logged before sending, so refused sends are logged too.
    Taps.submitted("chat.composer")
    // Only Composed.Ready counts as accepted, and only then is the draft emptied.
    val accepted = send(composerText(composer)) is Composed.Ready
    if (accepted) setComposerText(composer, "")
    // A refused send keeps the words; the keyboard hides only when ShellKeyboard says so.
    if (ShellKeyboard.dismissesOnSend(accepted)) keyboard.now()
}

/**
 * The words shown for a composer note the bridge will not accept.
 */
@Composable
private fun composerWords(note: ComposerNote): String =
    when (note) {
        // TooLong formats both numbers. For example, a count of 5200 with a limit of 4000 fills
        // the string's two arguments in that order.
        ComposerNote.Empty -> stringResource(R.string.conversation_nothing_to_send)
        is ComposerNote.TooLong ->
            stringResource(R.string.conversation_too_long, note.count, note.limit)
    }

private fun onAttachExplained(prefs: RelayPrefs, asked: MutableState<Boolean>) {
    // The in-memory flag is written first, so the attach button changes at once, and the
    // preference is written for later compositions.
    writeFlag(asked, true)
    prefs.attachExplained = true
}

/** The words for an import that failed for [why]. */
internal fun importFault(why: ImportFailure): Int = when (why) {
    // Each failure maps to a string resource id, which ImportLine resolves with stringResource.
    ImportFailure.NotConnected -> R.string.import_fault_not_connected
    ImportFailure.Busy -> R.string.import_fault_busy
    ImportFailure.Stuck -> R.string.import_fault_stuck
    ImportFailure.LowBattery -> R.string.import_fault_battery
    ImportFailure.WifiJoin -> R.string.import_fault_wifi
    // Cancelled shows the generic failure line.
    ImportFailure.Cancelled, ImportFailure.Other -> R.string.import_fault_other
}

/**
 * Status line for a glasses import; a finished import dismisses itself
 * after four seconds.
 */
@Composable
fun ImportLine(
    state: ImportState,
    onDismiss: () -> Unit,
) {
    // Idle returns before anything is drawn. A Done with copied 0 says up to date. Otherwise the
    // plural string gets the count twice, once to pick the form and once to fill it: for example,
    // 3 picks the form for 3 and prints 3.
    val words =
        when (state) {
            ImportState.Idle -> return
            ImportState.Starting -> stringResource(R.string.import_running)
            is ImportState.Copying -> stringResource(R.string.import_copying_n, state.number)
            is ImportState.Done ->
                if (state.copied == 0) {
                    stringResource(R.string.import_up_to_date)
                } else {
                    pluralStringResource(R.plurals.import_copied, state.copied, state.copied)
                }
            is ImportState.Failed -> stringResource(importFault(state.why))
        }
    // A cancelled import is not shown as a fault; every other failure is.
    val wrong = state is ImportState.Failed && state.why != ImportFailure.Cancelled
    // Keyed on the state value, so a new Done restarts the four-second timer. Leaving Done removes
    // the effect and cancels the pending dismiss.
    if (state is ImportState.Done) {
        LaunchedEffect(state) {
            delay(4_000)
            onDismiss()
        }
    }
    // Tapping dismisses the line, but the click is disabled while the import is running.
    Text(
        text = words,
        color = if (wrong) Palette.live else Palette.inkMid,
        style = RelayType.meta,
        modifier =
            Modifier.tapClickable(
                "chat.import_line",
                ControlKind.SET,
                enabled = !state.running,
                onClick = onDismiss,
            ),
    )
}

private fun setSearchText(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setReportSubject(state: MutableState<AiReportSubject?>, value: AiReportSubject?) {
    state.value = value
}

private fun onEmojiText(state: MutableState<String>, value: String) {
    state.value = value
}
