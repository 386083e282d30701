/*
 * Builds the Work tab. WorkTab works out the feed rows and a WorkLayout from the work, feed,
 * conversation and jobs state, then passes them under a pull-to-refresh box to the column. The
 * column shows a fault line, the waiting stack, then the working, ready, done-today, idea and
 * woke-up sections, and a link to Earlier. The stack orders its cards by work.passed: passing a
 * card and raising an asked proposal both write a new passed order through actions.setPassed.
 * WorkTab holds the peeked id and draws WorkPeekSheet over the tab while it is set, and every row
 * shape goes through WorkRow.
 */
package glass.relay.app.ui

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.KeyboardArrowRight
import androidx.compose.material.icons.outlined.KeyboardArrowDown
import androidx.compose.material.icons.outlined.KeyboardArrowUp
import androidx.compose.material.icons.outlined.Lightbulb
import androidx.compose.material.icons.outlined.WbSunny
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.CustomAccessibilityAction
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.customActions
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import glass.relay.app.R
import glass.relay.app.telemetry.TrackReady
import glass.relay.app.telemetry.tapClickable
import glass.relay.app.telemetry.tapCombinedClickable
import glass.relay.bridge.conversation.CardLine
import glass.relay.bridge.conversation.CardPress
import glass.relay.bridge.conversation.ConversationState
import glass.relay.bridge.feed.FeedItem
import glass.relay.bridge.feed.FeedPhase
import glass.relay.bridge.feed.FeedSession
import glass.relay.bridge.jobs.AgentSession
import glass.relay.bridge.jobs.JobsState
import glass.relay.bridge.jobs.SessionRunState
import glass.relay.bridge.jobs.WorkList
import glass.relay.bridge.steer.ControlKind
import glass.relay.bridge.work.WorkBoardState
import glass.relay.bridge.work.WorkDraft
import glass.relay.bridge.work.WorkJob
import glass.relay.bridge.work.WorkJournal
import glass.relay.bridge.work.WorkLayout
import glass.relay.bridge.work.WorkPeek
import glass.relay.bridge.work.WorkRead
import glass.relay.bridge.work.WorkSession
import glass.relay.bridge.work.WorkStack
import glass.relay.bridge.work.WorkWords
import glass.relay.bridge.work.layout
import kotlin.math.abs
import kotlinx.coroutines.launch

/**
 * The Work tab: what waits on you as a stack of cards, then what is working, what is ready to
 * look at, what finished today, ideas and what woke up; pulled down, it reads the box again.
 * A face that asked about a proposal ([asked]) brings that proposal to the top of the stack.
 */
@Composable
internal fun WorkTab(
    work: WorkSession.State,
    feed: FeedSession.State,
    conversation: ConversationState,
    jobs: JobsState,
    aiName: String,
    voiceOpen: Boolean,
    actions: WorkActions,
    asked: WorkAsked?,
    onAsked: () -> Unit,
) {
    // The time moves on every 30 s and keys the layout below, so anything the layout takes from
    // the time is worked out again without new data.
    val now = nowEvery(30_000L)
    // While the phone draws the feed itself, its rows are built from the sessions and approvals.
    val (rows, phase) = remember(feed.board, conversation.approvals, jobs.sessions, jobs.live) {
        feed.board.drawn(conversation.approvals, jobs.sessions, jobs.live)
    }
    val board = work.drawn
    // The layout is rebuilt when the board, the rows, the approvals, the board's hasMore flag or
    // the time changes.
    val layout = remember(board, rows, conversation.approvals, feed.board.hasMore, now) {
        WorkList.layout(board, rows, conversation.approvals, feed.board.hasMore, now)
    }
    // The tab counts as ready once either source is out of its loading state: the work read is no
    // longer Reading, or the feed phase is no longer Loading.
    TrackReady("tab.work", work.read != WorkRead.Reading || phase != FeedPhase.Loading)
    // Being on the tab is the look the box hears about.
    LaunchedEffect(Unit) { actions.looked() }
    // The asked proposal is raised once per ask (a repeat ask carries a new seq), as soon as it
    // is on the list.
    LaunchedEffect(asked, layout.waiting) {
        // With no ask there is nothing to raise.
        val ask = asked ?: return@LaunchedEffect
        // bringToTop gives null while the proposal is not yet waiting. Because the effect is keyed
        // on layout.waiting, it runs again each time the waiting list changes, until the proposal
        // shows up.
        val raised = WorkStack.bringToTop("proposal.${ask.proposal}", layout.waiting, work.passed) ?: return@LaunchedEffect
        // The new passed order puts the proposal first. onAsked is reported only after the raise,
        // so a pending ask is never cleared before its proposal appears.
        actions.setPassed(raised)
        onAsked()
    }
    // This is the id of the card being edited. It is saveable, so it survives a configuration
    // change.
    val editing = rememberSaveable { mutableStateOf<String?>(null) }
    // This is the id whose peek sheet is open; null means no sheet. It is saveable as well.
    val peeking = rememberSaveable { mutableStateOf<String?>(null) }
    // Not saveable: the flag is set when a pull starts and cleared only by the refresh's callback.
    var refreshing by remember { mutableStateOf(false) }
    // onRefresh sets the flag before it calls refresh, so the indicator stays up until the
    // callback clears it.
    PullToRefreshBox(
        isRefreshing = refreshing,
        onRefresh = {
            refreshing = true
            actions.refresh { refreshing = false }
        },
        modifier = Modifier.fillMaxSize(),
    ) {
        WorkTabPullContent(
            layout, board, work, phase, feed, conversation, jobs, aiName, voiceOpen, now, actions, editing, peeking,
        )
    }
    // The sheet is drawn after the pull box, so it sits over the list. Dismissing it clears
    // peeking.
    peeking.value?.let { id ->
        WorkPeekSheet(id, work, jobs, conversation, feed, actions) { peeking.value = null }
    }
}

/** The still page of an empty Work list; it scrolls so that a pull still refreshes. */
@Composable
internal fun WorkStill(content: @Composable () -> Unit) {
    // The vertical scroll gives the pull-to-refresh box a scrolling child to receive the drag
    // from, so even an empty page can be pulled.
    Box(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(vertical = 96.dp),
        contentAlignment = Alignment.Center,
    ) { content() }
}

/** What an empty Work list says: nothing yet, or that the box did not answer. */
@Composable
internal fun WorkStillMessage(board: WorkBoardState?, phase: FeedPhase) {
    WorkTabEmptyContent(board, phase).invoke()
}

/** The Work list itself. */
@Composable
internal fun WorkColumn(
    layout: WorkLayout,
    phase: FeedPhase,
    work: WorkSession.State,
    feed: FeedSession.State,
    conversation: ConversationState,
    jobs: JobsState,
    aiName: String,
    voiceOpen: Boolean,
    now: Long,
    actions: WorkActions,
    editing: String?,
    onEditing: (String?) -> Unit,
    onPeek: (String) -> Unit,
) {
    // Idea and woke-up rows share this map of unfolded rows, keyed by item id. It is plain
    // remember, unlike the saveable done fold below.
    val unfolded = remember { mutableStateMapOf<String, Boolean>() }
    val doneOpen = rememberSaveable { mutableStateOf(false) }
    // Each section prefixes its item keys, so the same id can appear in two sections without
    // clashing.
    LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(bottom = 24.dp)) {
        // A partly failed read still shows what came, with a line saying the box didn't answer.
        if (phase is FeedPhase.Shown && phase.fault != null) {
            // This line shows only when the feed is Shown and carries a fault. Whatever rows did
            // arrive still draw below it.
            item(key = "fault") {
                FaultLine(stringResource(R.string.feed_didnt_answer), Modifier.padding(horizontal = 20.dp, vertical = 8.dp))
            }
        }
        // The stack is added only when something waits, because WorkStackView takes the first of
        // the ordered list and would fail on an empty one.
        if (layout.waiting.isNotEmpty()) {
            item(key = "stack") {
                WorkStackView(layout, work, conversation, aiName, voiceOpen, now, actions, editing, onEditing, onPeek)
            }
        }
        if (layout.working.isNotEmpty()) {
            item(key = "working.heading") {
                // With no stack above, this heading is the first on the page and takes the smaller
                // top padding.
                SectionHeading(stringResource(R.string.feed_running), first = layout.waiting.isEmpty())
            }
            items(layout.working, key = { "working.${it.id}" }) { row -> WorkingJobRow(row, now, actions, onPeek) }
        }
        if (layout.ready.isNotEmpty()) {
            item(key = "ready.heading") { WorkColumnSectionHeading(layout).invoke(this) }
            items(layout.ready, key = { "ready.${it.id}" }) { row ->
                WorkColumnReadyRow(row, work, actions, onPeek).invoke(this)
            }
        }
        // A null count hides the whole fold. The count shows even while folded, and the rows draw
        // only when doneOpen is set.
        layout.doneTodayCount?.let { count ->
            item(key = "done.fold") { WorkColumnDoneFold(count, doneOpen).invoke(this) }
            if (doneOpen.value) {
                items(layout.doneToday, key = { "done.${it.id}" }) { row ->
                    WorkColumnDoneRow(row, now, work, actions, onPeek).invoke(this)
                }
            }
        }
        // Ideas have no section heading of their own.
        if (layout.ideas.isNotEmpty()) {
            items(layout.ideas, key = { "idea.${it.id}" }) { idea ->
                WorkColumnIdeaRow(idea, now, feed, jobs, unfolded, actions).invoke(this)
            }
        }
        if (layout.wokeUp.isNotEmpty()) {
            item(key = "woke.heading") { SectionHeading(stringResource(R.string.feed_woke_up)) }
            items(layout.wokeUp, key = { "woke.${it.id}" }) { woke ->
                WorkColumnWokeRow(woke, now, feed, jobs, unfolded, actions).invoke(this)
            }
        }
        // This row appears only when the layout reports earlier rows, and it opens the Earlier
        // screen.
        if (layout.hasEarlier) {
            item(key = "earlier") {
                val label = stringResource(R.string.work_earlier)
                Row(
                    Modifier.fillMaxWidth().padding(top = 16.dp).heightIn(min = 44.dp)
                        .tapClickable("work.earlier", ControlKind.GO, label = label, role = Role.Button, onClick = actions.openEarlier)
                        .padding(horizontal = 20.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(label, Modifier.weight(1f), color = Palette.inkMid, style = RelayType.body)
                    Icon(Icons.AutoMirrored.Outlined.KeyboardArrowRight, null, Modifier.size(20.dp), tint = Palette.inkMid)
                }
            }
        }
    }
}

/** The waiting run as a stack: the top card shows, a swipe or a tap passes it to the back. */
@Composable
private fun WorkStackView(
    layout: WorkLayout,
    work: WorkSession.State,
    conversation: ConversationState,
    aiName: String,
    voiceOpen: Boolean,
    now: Long,
    actions: WorkActions,
    editing: String?,
    onEditing: (String?) -> Unit,
    onPeek: (String) -> Unit,
) {
    // The waiting items are sorted by the passed list. The first one is the card on show, so the
    // list must not be empty.
    val ordered = WorkStack.order(layout.waiting, work.passed)
    val top = ordered.first()
    // Passing writes a new passed order for the whole waiting list and journals StackNext straight
    // away as "ok", without waiting on anything.
    val pass = { item: WorkLayout.Item ->
        actions.setPassed(WorkStack.pass(item.id, work.passed, layout.waiting))
        journalWork(WorkJournal.Action.StackNext, WorkJournal.fields(WorkJournal.Action.StackNext, "ok"))
    }
    Column(Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 8.dp)) {
        // Keyed on the top card's id, the cross-fade runs only when a different card comes to the
        // top, not when the same card's content updates.
        AnimatedContent(
            targetState = top.id,
            transitionSpec = { fadeIn() togetherWith fadeOut() },
            label = "stack",
        ) { shownId ->
            WorkStackItemContent(
                ordered, top, pass, work, editing, aiName, voiceOpen, actions, onEditing, conversation, now, onPeek,
            ).invoke(this, shownId)
        }
        // The next hint shows only when there is another card to come. Tapping it passes the top
        // card, just as a swipe does.
        WorkStack.next(ordered)?.let {
            // This phrase is the button's accessibility label, while the visible text is the swipe
            // wording.
            val hint = stringResource(R.string.work_shows_next)
            Text(
                stringResource(R.string.work_next_swipe),
                Modifier.fillMaxWidth().padding(top = 8.dp).heightIn(min = 32.dp)
                    .tapClickable("work.stack.next", ControlKind.GO, label = hint, role = Role.Button) { pass(top) },
                color = Palette.inkDim,
                style = RelayType.meta,
            )
        }
    }
}

/**
 * A stack card that a sideways swipe passes to the back; the same pass is offered to
 * accessibility services as an action.
 */
@Composable
internal fun Passing(onPass: () -> Unit, content: @Composable () -> Unit) {
    // This scope runs the offset animations from inside the gesture callbacks, which cannot
    // suspend themselves.
    val scope = rememberCoroutineScope()
    // The card's sideways offset, in pixels. Dragging moves it and settling brings it back to 0.
    val offset = remember { Animatable(0f) }
    // The pixels-per-dp factor, used to compare the drag in pixels against the threshold in dp.
    val density = LocalDensity.current.density
    // With reduced motion, a short drag snaps back instead of animating.
    val reduceMotion = reduceMotion()
    val next = stringResource(R.string.work_shows_next)
    // The custom accessibility action offers the same pass as a swipe, for users who cannot drag.
    Box(
        Modifier
            .graphicsLayer { translationX = offset.value }
            .semantics { customActions = listOf(CustomAccessibilityAction(next) { onPass(); true }) }
            .pointerInput(onPass) {
                // Keyed on onPass, the detector restarts when a new callback arrives, so a drag
                // never calls a stale pass.
                detectHorizontalDragGestures(
                    onDragEnd = {
                        // Past 96 dp either way the card goes to the back; short of it, it settles.
                        if (abs(offset.value) / density > PASS_DP) {
                            // For example, at a density of 2.75, a 300 px drag is about 109 dp and
                            // passes the card, while 250 px is about 91 dp and settles back. The
                            // pass comes first, then the offset snaps to 0, so the next card shows
                            // unshifted.
                            onPass()
                            scope.launch { offset.snapTo(0f) }
                        } else {
                            // A short drag returns to 0, animated unless reduced motion is on.
                            scope.launch { if (reduceMotion) offset.snapTo(0f) else offset.animateTo(0f) }
                        }
                    },
                    onDragCancel = { scope.launch { offset.animateTo(0f) } },
                    onHorizontalDrag = { _, amount -> scope.launch { offset.snapTo(offset.value + amount) } },
                )
            },
    ) { content() }
}

/**
 * This threshold is in dp. The drag's pixel offset is divided by the density before it is
 * compared.
 */
private const val PASS_DP = 96f

/** An ask from the feed as a stack card: its words, and the answers its card or session offers. */
@Composable
internal fun WorkAsk(
    item: FeedItem,
    job: WorkJob?,
    conversation: ConversationState,
    boardJobs: Set<String>,
    now: Long,
    actions: WorkActions,
    onPeek: ((String) -> Unit)?,
) {
    // The conversation holds the newest copy of a card; the feed's own copy stands in otherwise.
    val card = item.cardLine?.let { line ->
        conversation.lines.mapNotNull { it.card }.firstOrNull { it.id == line.id } ?: line
    }
    // The id used for peeking and for answer targets. It is the job's id, else the session row id
    // the item opens, else the item's own id.
    val jobID = job?.id ?: (item.opens as? FeedItem.Opens.Session)?.rowID ?: item.id
    // Only a job on the board can be peeked at.
    val peek = onPeek?.takeIf { job != null && job.id in boardJobs }
    // The question is the first of these that is not null: the card's title through
    // WorkWords.words, the item's detail through the same, then the item title.
    val words = WorkWords.words(card?.title) ?: WorkWords.words(item.detail) ?: item.title
    // No session is passed, so the answers can only come from the card's buttons.
    WorkAskCard(words, card, job, null, jobID, now, actions, peek, item)
}

/**
 * One question as a card: the job's tile and name, the question, and its numbered answers —
 * the session's pending choices first, else the card's buttons.
 */
@Composable
internal fun WorkAskCard(
    question: String,
    card: CardLine?,
    job: WorkJob?,
    session: AgentSession?,
    jobID: String,
    now: Long,
    actions: WorkActions,
    onPeek: ((String) -> Unit)?,
    item: FeedItem? = null,
) {
    // The name is taken from the job, else the item's title, else empty. An empty name hides the
    // name line, but the tile still gets it for its letter.
    val name = WorkWords.name(job) ?: item?.title.orEmpty()
    val answers = WorkPeek.answers(session, card?.card)
    // The age is counted from the job's attention time, else its update time, else the item's
    // time. With none of these, no age shows.
    val since = sinceText(job?.attentionAt ?: job?.updatedAt ?: item?.atMs, now)
    Column(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(24.dp)).background(Palette.surface)
            .then(
                if (onPeek != null) {
                    // The card is tappable only when peeking is allowed; otherwise it takes no
                    // taps.
                    Modifier.tapClickable("work.ask.peek", ControlKind.GO, jobID, role = Role.Button) { onPeek(jobID) }
                } else {
                    Modifier
                },
            )
            .padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
            JobMarkTile(job?.mark, name, 32)
            Column(Modifier.weight(1f)) {
                // With an empty name, only the "waiting on you" line shows beside the tile.
                if (name.isNotEmpty()) {
                    Text(name, color = Palette.ink, style = RelayType.headline, maxLines = 1, overflow = TextOverflow.Ellipsis)
                }
                // The state and age are joined with a middle dot, for example "waiting on you ·
                // 5m". With no age, only the state shows.
                Text(
                    listOfNotNull(stringResource(R.string.work_waiting_on_you), since).joinToString(" \u00b7 "),
                    color = Palette.inkMid,
                    style = RelayType.meta,
                )
            }
        }
        Text(question, color = Palette.ink, style = RelayType.body)
        // Only the answer numbered 1 is filled in; the rest use the lifted surface.
        answers.forEach { answer ->
            WorkPill(
                answer.label,
                emphasized = answer.number == 1,
                id = "work.ask.answer",
                kind = ControlKind.ANSWER,
                targetId = "$jobID.${answer.id}",
                modifier = Modifier.fillMaxWidth(),
            ) {
                // Each answer goes back to where it came from. A choice is sent only if the
                // session still has that pending request, and a button only if the card shown is
                // the one it belongs to. Otherwise the tap does nothing.
                when (val source = answer.source) {
                    is WorkPeek.Answer.Source.Choice -> {
                        val request = session?.pending?.firstOrNull { it.id == source.request }
                        if (session != null && request != null) actions.answerSession(session.rowID, request, source.option)
                    }
                    is WorkPeek.Answer.Source.Button ->
                        if (card != null && card.id == source.card) actions.answerCard(card, CardPress(source.control), item)
                }
            }
        }
    }
}

/** One working job: its tile, name and line, turning while it works. */
@Composable
internal fun WorkingJobRow(row: WorkLayout.Working, now: Long, actions: WorkActions, onPeek: (String) -> Unit) {
    val opens = row.opens
    // A job on the board opens its peek sheet. Otherwise the row opens its session if it has one,
    // and with neither, the row cannot be tapped.
    val tap: (() -> Unit)? = when {
        row.job != null -> { { onPeek(row.id) } }
        opens != null -> { { actions.openJob(opens) } }
        else -> null
    }
    // The line is the row's own text. If it has none, a queued row says it waits its turn, and any
    // other row shows no line.
    WorkRow(
        id = "work.working",
        item = row.id,
        onClick = tap,
        leading = { JobMarkTile(row.job?.mark, row.name, WorkMetrics.FACE) },
        title = row.name,
        line = row.line?.let { workTextWords(it) }
            ?: if (row.queued) stringResource(R.string.work_state_waiting_its_turn) else null,
        meta = row.sentForYou?.let { stringResource(R.string.work_sent_for_you) },
        since = sinceText(row.lineAtMs, now),
        trailing = { TurningIcon(Glyph.working, Palette.inkMid, row.turns) },
    )
}

/** One job ready to look at: its output's kind, title and line, and how its test went. */
@Composable
internal fun ReadyRow(row: WorkLayout.Ready, work: WorkSession.State, actions: WorkActions, onPeek: (String) -> Unit) {
    // A tap opens what the row opens. When openWork returns false because it opens nothing, the
    // tap falls back to a peek. A long press always peeks.
    WorkRow(
        id = "work.ready",
        item = row.id,
        onClick = { if (!openWork(row.opens, actions)) onPeek(row.id) },
        onLongClick = { onPeek(row.id) },
        leading = {
            Box(
                Modifier.size(WorkMetrics.FACE.dp).clip(RoundedCornerShape(12.dp)).background(Palette.lift),
                contentAlignment = Alignment.Center,
            ) { Icon(kindGlyph(row.symbol), null, Modifier.size(20.dp), tint = Palette.ink) }
        },
        title = row.title,
        line = row.line?.let { workTextWords(it) },
        meta = listOfNotNull(
            testWords(row.tested),
            row.sentForYou?.let { stringResource(R.string.work_sent_for_you) },
        ).joinToString(" \u00b7 ").ifEmpty { null },
        fault = (work.notices["job.${row.id}"] ?: row.output?.let { work.notices["output.${it.id}"] })?.let { refusalWords(it) },
        trailing = row.output?.takeIf { row.putsAway }?.let { output ->
            {
                // A pending draft can be put away: the box settles it unsent.
                val about = "output.${output.id}"
                // The same "output.<id>" key turns the pill off while it is in work.acting, and it
                // names the notice that the fault line above reads.
                WorkPill(
                    stringResource(R.string.work_put_away), false, "work.draft.put_away", ControlKind.SET,
                    enabled = about !in work.acting, targetId = output.id,
                ) { actions.send(WorkDraft.settle(output.id), about, WorkJournal.Action.DraftPutAway) }
            }
        },
    )
}

/** One job finished today: its outcome and line; it opens what it made. */
@Composable
internal fun DoneRow(row: WorkLayout.Done, now: Long, work: WorkSession.State, actions: WorkActions, onPeek: (String) -> Unit) {
    // Only jobs still on the board can be peeked at. Any other row's tap does only what openWork
    // does, and it has no long press.
    val onBoard = row.id in work.board.jobs
    WorkRow(
        id = "work.done",
        item = row.id,
        onClick = { if (!openWork(row.opens, actions) && onBoard) onPeek(row.id) },
        onLongClick = if (onBoard) ({ onPeek(row.id) }) else null,
        leading = {
            Box(Modifier.size(WorkMetrics.FACE.dp), contentAlignment = Alignment.Center) {
                // Faulty outcomes are tinted in the live colour; the rest use the middle ink.
                Icon(outcomeGlyph(row.outcome), null, Modifier.size(20.dp), tint = if (row.outcome.isFault) Palette.live else Palette.inkMid)
            }
        },
        title = row.name.ifEmpty { outcomeWord(row.outcome) },
        line = row.line?.let { workTextWords(it) },
        meta = row.sentForYou?.let { stringResource(R.string.work_sent_for_you) },
        since = sinceText(row.atMs, now),
    )
}

/** The fold over today's finished rows. */
@Composable
internal fun DoneFold(count: Int, open: Boolean, onToggle: () -> Unit) {
    // The whole row toggles the fold, and the fold's label doubles as its accessibility label.
    val label = stringResource(R.string.feed_done)
    Row(
        Modifier.fillMaxWidth().padding(top = 16.dp).heightIn(min = 44.dp)
            .tapClickable("work.done.fold", ControlKind.SET, label = label, role = Role.Button, onClick = onToggle)
            .padding(horizontal = 20.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Text(label, color = Palette.inkMid, style = RelayType.meta)
        // The count uses the figures style of the meta type.
        Text(count.toString(), color = Palette.inkDim, style = RelayType.figures(RelayType.meta))
        // This spacer pushes the arrow to the far end of the row.
        Box(Modifier.weight(1f))
        // The arrow points up while the fold is open and down while it is closed.
        Icon(if (open) Icons.Outlined.KeyboardArrowUp else Icons.Outlined.KeyboardArrowDown, null, Modifier.size(20.dp), tint = Palette.inkMid)
    }
}

/**
 * One feed row, as the Work list and Earlier show it: its state glyph, title, line and age. A row
 * that pushes a screen opens it; one that unfolds shows what it looked at and started, and an open
 * idea offers to start it or set it aside.
 */
@Composable
internal fun FeedRowFor(
    item: FeedItem,
    now: Long,
    feed: FeedSession.State,
    jobs: JobsState,
    unfolded: SnapshotStateMap<String, Boolean>,
    openJob: (String) -> Unit,
    openDone: (String) -> Unit,
    actOnIdea: (String, Boolean, String) -> Unit,
) {
    val unfolds = item.unfolds
    // A row missing from the map counts as folded.
    val open = unfolded[item.id] == true
    // The tap goes to a session first, then to a done screen. Failing both, it toggles the unfold
    // if the row has one. A row with neither cannot be tapped.
    val tap: (() -> Unit)? = when (val opens = item.opens) {
        is FeedItem.Opens.Session -> { { openJob(opens.rowID) } }
        is FeedItem.Opens.Done -> { { openDone(opens.id) } }
        else -> if (unfolds != null) ({ unfolded[item.id] = !open }) else null
    }
    // A session that now waits on you says so, whatever the row last read.
    val waits = (item.opens as? FeedItem.Opens.Session)?.let { s -> jobs.session(s.rowID) }?.state == SessionRunState.Waiting
    // The session's live state can override the row: if the session it opens now waits, the row
    // says so even if its own status reads otherwise.
    val line = item.line?.let { feedLineWords(it) }
    // The waiting words take the place of the row's own state words while the session waits.
    val state = if (waits) stringResource(R.string.work_state_waiting_on_you) else item.stateWords?.let { feedStatusWords(it) }
    Column(Modifier.fillMaxWidth()) {
        WorkRow(
            id = "work.feed_row",
            item = item.id,
            onClick = tap,
            leading = {
                Box(Modifier.size(FeedMetrics.GLYPH.dp), contentAlignment = Alignment.Center) {
                    // The glyph is chosen by status, and woke or finished rows are tinted in the
                    // live colour when they are faults.
                    when (val status = item.status) {
                        FeedItem.Status.Working -> TurningIcon(Glyph.working, Palette.inkMid, item.spins)
                        FeedItem.Status.Asking -> Icon(Glyph.waitingFeed, null, Modifier.size(20.dp), tint = Palette.ink)
                        is FeedItem.Status.Woke -> Icon(Icons.Outlined.WbSunny, null, Modifier.size(20.dp), tint = if (status.isFault) Palette.live else Palette.inkMid)
                        is FeedItem.Status.Idea -> Icon(Icons.Outlined.Lightbulb, null, Modifier.size(20.dp), tint = Palette.inkMid)
                        is FeedItem.Status.Finished -> Icon(outcomeGlyph(status.outcome), null, Modifier.size(20.dp), tint = if (status.isFault) Palette.live else Palette.inkMid)
                    }
                }
            },
            title = item.title,
            line = line,
            meta = state,
            since = sinceText(item.sinceMs, now),
            lineLimit = item.lineLimit,
            fault = feed.board.notices[item.id]?.let { refusalWords(it) },
        )
        // The unfolded part draws only when the row is open and has something to unfold. Its start
        // inset lines it up with the row's text.
        if (open && unfolds != null) {
            Column(
                Modifier.fillMaxWidth().padding(start = (20 + FeedMetrics.TEXT_INSET).dp, end = 20.dp, bottom = 8.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                unfolds.looked?.let { Text(it, color = Palette.inkMid, style = RelayType.meta) }
                // Each started thing shows on its own bulleted line.
                unfolds.started.forEach { Text("\u2022 $it", color = Palette.inkMid, style = RelayType.meta) }
                if (unfolds.acts) {
                    // While an act on this item is under way, both pills are turned off, so
                    // neither can be sent twice.
                    val acting = item.id in feed.acting
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // Start passes true and Not now passes false. Both send an empty string as
                        // the third argument.
                        WorkPill(
                            stringResource(R.string.feed_start), true, "work.idea.start", ControlKind.SEND,
                            enabled = !acting, targetId = item.id,
                        ) { actOnIdea(item.id, true, "") }
                        WorkPill(
                            stringResource(R.string.feed_not_now), false, "work.idea.not_now", ControlKind.SET,
                            enabled = !acting, targetId = item.id,
                        ) { actOnIdea(item.id, false, "") }
                    }
                }
            }
        }
    }
}

/** The row shape the Work list shares: a leading glyph, title, line and meta, and a trailing slot. */
@Composable
private fun WorkRow(
    id: String,
    item: String,
    onClick: (() -> Unit)?,
    leading: @Composable () -> Unit,
    title: String,
    line: String?,
    meta: String? = null,
    since: String? = null,
    onLongClick: (() -> Unit)? = null,
    lineLimit: Int = 2,
    fault: String? = null,
    trailing: (@Composable () -> Unit)? = null,
) {
    // The click modifier is added only when there is an onClick, so a row without one ignores both
    // taps and long presses.
    Row(
        Modifier.fillMaxWidth()
            .then(
                if (onClick != null) {
                    Modifier.tapCombinedClickable(id, ControlKind.GO, item, role = Role.Button, onLongClick = onLongClick, onClick = onClick)
                } else {
                    Modifier
                },
            )
            .padding(horizontal = 20.dp, vertical = WorkMetrics.ROW_PAD.dp)
            .heightIn(min = 44.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        leading()
        Column(Modifier.weight(1f)) {
            Text(title, color = Palette.ink, style = RelayType.rowTitle, maxLines = 1, overflow = TextOverflow.Ellipsis)
            // The line wraps to lineLimit lines, 2 unless the caller sets it, and then ends with
            // an ellipsis.
            line?.let { Text(it, color = Palette.inkMid, style = RelayType.meta, maxLines = lineLimit, overflow = TextOverflow.Ellipsis) }
            meta?.let { Text(it, color = Palette.inkDim, style = RelayType.meta, maxLines = 1, overflow = TextOverflow.Ellipsis) }
            // A fault shows last in the text column, in the live colour.
            fault?.let { FaultLine(it) }
        }
        // The age and the trailing slot sit outside the weighted column, so they keep their width
        // and the title is shortened first.
        since?.let { Text(it, color = Palette.inkMid, style = RelayType.time) }
        trailing?.invoke()
    }
}
