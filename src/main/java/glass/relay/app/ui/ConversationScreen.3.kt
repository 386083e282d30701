package glass.relay.app.ui

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.background
import androidx.compose.foundation.interaction.DragInteraction
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ArrowDownward
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import glass.relay.app.R
import glass.relay.app.attach.AttachmentQueue
import glass.relay.app.telemetry.tapClickable
import glass.relay.bridge.conversation.CardPress
import glass.relay.bridge.conversation.ConversationLine
import glass.relay.bridge.conversation.ConversationRow
import glass.relay.bridge.conversation.ConversationRows
import glass.relay.bridge.conversation.ConversationState
import glass.relay.bridge.conversation.work
import glass.relay.bridge.jobs.DoneCard
import glass.relay.bridge.jobs.JobFeedEntry
import glass.relay.bridge.jobs.JobsState
import glass.relay.bridge.jobs.WorkerCard
import glass.relay.bridge.report.AiReportSubject
import glass.relay.bridge.steer.ControlKind
import glass.relay.bridge.work.WorkSession
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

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
    // Without a queue there are no uploads to show.
    val uploads = queue?.state?.collectAsState()?.value?.uploads ?: emptyMap()
    // Whether the missing sheet is open.
    var missingShown by remember {
        mutableStateOf(
            false
        )
    }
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
            workState.board.proposals
                .values
                .toList()
        } else {
            emptyList()
        }
    // stamp is keyed on list, so rows are rebuilt with a fresh time only when the list or the
    // other keys change.
    val rows =
        remember(
            list,
            state.working,
            stamp,
            proposals,
        ) { ConversationRows.of(list, state.working, stamp, proposals = proposals) }
    // Starts at the foot: the last row, plus one slot for the header when given.
    val lazyState = rememberLazyListState(maxOf(0, rows.size - 1 + (if (header != null) 1 else 0)))
    val canceller = rememberCoroutineScope()

    // True while the reader is at the foot.
    var readerAtFoot by remember
    { mutableStateOf(true) }
    // Set once the list has been positioned at the foot for the first time.
    var opened by remember { mutableStateOf(false) }

    // Scrolls to the foot and marks the reader as being there.
    val follow =
        remember<suspend (Boolean) -> Unit>(lazyState) {
            { animate ->
                scrollToFoot(lazyState, animate)
                // Set after the scroll, so a tap on the jump control hides it only once the foot
                // is reached.
                readerAtFoot = true
            }
        }

    // Tracks whether the reader is dragging the list.
    var dragged
    by
        remember { mutableStateOf(false) }
    LaunchedEffect(lazyState) {
        lazyState.interactionSource
            .interactions
            .collect { interaction ->
                if (interaction is DragInteraction.Start) {
                    dragged = true
                } else if (interaction is DragInteraction.Stop || interaction is DragInteraction.Cancel) {
                    // Cancel clears the flag as well as Stop, otherwise an interrupted drag would
                    // leave it stuck on true.
                    dragged = false
                }
            }
    }
    LaunchedEffect(lazyState) {
        // Set while a reader gesture is followed to its end.
        var readerScrolling = false
        // footBelowPx is ignored in the collector but keeps the flow emitting while the list
        // moves, even when the two flags stay the same. Only reader gestures update readerAtFoot,
        // so follow's own scrolls never mark the reader as away.
        snapshotFlow { Triple(dragged, lazyState.isScrollInProgress, footBelowPx(lazyState)) }
            .collect { (interacting, scrolling, _) ->
                if (interacting) readerScrolling = true
                // readerAtFoot is recomputed from canScrollForward on every emission of a gesture,
                // so scrolling back to the end restores following without the jump control.
                if (readerScrolling) {
                    readerAtFoot = !lazyState.canScrollForward
                    // A fling keeps scrolling after the drag stops, so tracking ends only once
                    // both are false; the last update then reflects where the fling settled.
                    if (!interacting && !scrolling) readerScrolling = false
                }
            }
    }

    // When the transcript grows or the turn changes: the first time, jump to
    // the foot without animation and mark the list opened; afterwards follow
    // only while the reader is at the foot.
    LaunchedEffect(list.size, list.lastOrNull()?.text?.length, state.working, state.answerHeld) {
        // Waits for the first layout that has items; scrolling before then would act on an empty
        // list.
        snapshotFlow { lazyState.layoutInfo.totalItemsCount }.first { it > 0 }
        if (opened) {
            if (readerAtFoot) follow(true)
        } else {
            follow(false)
            opened = true
        }
    }

    // Follows height changes of the last row while the reader is at the foot.
    LaunchedEffect(lazyState) {
        snapshotFlow { lastItemSize(lazyState) }
            .filterNotNull()
            .distinctUntilChanged()
            .collect {
                // Height changes before the first open are left to the first-open effect, and a
                // running scroll is not interrupted, whether it is the reader's or a follow.
                if (!opened || !readerAtFoot || lazyState.isScrollInProgress) return@collect
                follow(true)
            }
    }

    // True only when the last row is a Work row whose fold is live.
    val liveWork = (rows.lastOrNull() as? ConversationRow.Work)?.fold?.live == true
    val cards =
        remember(rows, jobs.sessions, feed, doneCards) {
            rows
                .mapNotNull { (it as? ConversationRow.Job)?.line?.work }
                .mapNotNull { WorkerCard.of(it, jobs.sessions, feed, doneCards) }
        }
    val newestRunning = WorkerCard.newestRunning(cards)
    val shown = rememberLiveScreens(jobs.liveScreens, WorkerCard.footBrowserShows(cards))
    val board = shown.board
    val keys = rows.map { it.key }
    val listAtFoot = board.cardsAtFoot(keys)

    // Live screen cards appearing, held or moving to the foot shove the
    // layout; keep a reader at the foot pinned there.
    LaunchedEffect(shown.board.cards.size, shown.held.size, shown.foot != null) {
        // Keyed on counts and on whether a foot card exists, so it fires when cards appear or
        // leave, not when their content changes.
        if (opened && readerAtFoot) follow(true)
    }

    Box(Modifier.fillMaxSize()) {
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
                onShowMissing = { missingShown = true },
                stamp = stamp,
                lazyListScope = this,
            )
        }

        // The jump control sits at the bottom end while the reader is away
        // from the foot; tapping it follows the foot with animation.
        val behind = !readerAtFoot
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
            val label = stringResource(R.string.job_newest)
            val tapScope = canceller
            val tapFollow = follow
            Box(
                modifier =
                    Modifier
                        .size(44.dp)
                        .clip(CircleShape)
                        .background(Palette.surface)
                        .tapClickable(
                            tag = "chat.newest",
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
