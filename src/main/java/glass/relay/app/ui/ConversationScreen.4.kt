package glass.relay.app.ui

import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.onPointerEvent
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import glass.relay.app.R
import glass.relay.app.attach.AttachmentQueue
import glass.relay.app.telemetry.tapCombinedClickable
import glass.relay.bridge.conversation.ConversationLine
import glass.relay.bridge.conversation.ConversationRow
import glass.relay.bridge.conversation.ConversationState
import glass.relay.bridge.live.LiveScreenCard
import glass.relay.bridge.report.AiReport
import glass.relay.bridge.report.AiReportSubject
import glass.relay.bridge.steer.ControlKind
import glass.relay.bridge.work.WorkSession

@Suppress("LongMethod", "LongParameterList", "CyclomaticComplexMethod", "NestedBlockDepth")
@OptIn(ExperimentalComposeUiApi::class)
@Composable
private fun Lines(
    rows: List<ConversationRow>,
    screens: List<LiveScreenCard>,
    shown: LiveScreensShown,
    state: ConversationState,
    hasAnswered: Boolean,
    projectRoot: String,
    onOpenPath: (String) -> Unit,
    onReport: ((AiReportSubject) -> Unit)?,
    onSendChoice: (String, String) -> Unit,
    connection: WorkSession.State,
    queue: WorkActions,
    bridge: String,
    connected: Boolean,
    browsers: List<ControlBridge.Kind>,
    folders: Map<String, String>,
    outboxQueue: AttachmentQueue,
    expandedCards: MutableState<Boolean>,
    toolSettle: Long,
    openBrowser: (ControlBridge.Kind, String) -> Unit,
    closeBrowser: (ControlBridge.Kind) -> Unit,
    empty: () -> Unit,
    bindHeightListener: () -> Unit,
    setupRow: @Composable (() -> Unit)? = null,
) {
    var atBottom by ChatScrollState.sticky
    // Re-runs whenever the row count, the last line's status or consent payload, or the number of
    // screens changes; it only acts while the list is following the bottom.
    LaunchedEffect(rows.size, rows.lastOrNull()?.line?.status, rows.lastOrNull()?.line?.consentPayload, screens.size) {
        if (atBottom) empty()
    }
    LaunchedEffect(toolSettle) {
        if (atBottom) empty()
    }
    val tail = scaledSize(ChatLayout.SCROLL_TAIL)
    val listState = rememberLazyListState()
    // Keyed on the last line's text, block count and tool result, so streamed growth of the newest
    // row re-binds the height listener while following, not just new rows.
    LaunchedEffect(
        rows.size,
        rows.lastOrNull()?.line?.status,
        rows.lastOrNull()?.line?.text,
        rows.lastOrNull()?.line?.blocks?.size,
        rows.lastOrNull()?.line?.toolResult?.isError,
        rows.lastOrNull()?.line?.consentPayload,
        rows.lastOrNull()?.line?.deviceCard,
        rows.lastOrNull()?.line?.elideCount,
    ) {
        if (atBottom) {
            AppLog.event("ui.chat.follow", "row change")
            bindHeightListener()
        }
    }
    LaunchedEffect(tail) {
        // A zero tail needs no re-bind, so only a positive size triggers it.
        if (atBottom && tail > 0.dp) bindHeightListener()
    }
    Box(modifier = Modifier.fillMaxSize()) {
        LazyColumn(
            state = listState,
            modifier = Modifier
                .fillMaxSize()
                .onPointerEvent(PointerEventType.Scroll) {
                    val state = listState
                    if (state.canScrollForward) ChatScrollAnchor.pin()
                },
            contentPadding = PaddingValues(horizontal = Dimens.edge, vertical = Dimens.card),
            verticalArrangement = Arrangement.spacedBy(Dimens.card),
        ) {
            if (setupRow != null) {
                item(key = "setup.line") {
                    setupRow()
                }
            }
            // Rows keyed by their own key keep item state and scroll position when earlier rows
            // are inserted or removed.
            itemsIndexed(rows, key = { _, row -> row.key }) { index, row ->
                LinesRowItem(
                    rows = rows,
                    projectRoot = projectRoot,
                    onOpenPath = onOpenPath,
                    state = state,
                    onReport = onReport,
                    onSendChoice = onSendChoice,
                    connection = connection,
                    queue = queue,
                    bridge = bridge,
                    connected = connected,
                    shown = shown,
                    browsers = browsers,
                    folders = folders,
                    outboxQueue = outboxQueue,
                    expandedCards = expandedCards,
                    toolSettle = toolSettle,
                    openBrowser = openBrowser,
                    closeBrowser = closeBrowser,
                    index = index,
                    row = row,
                )
            }
            // LazyColumn keys must be unique across all items; the prefix keeps screen keys apart
            // from fixed keys such as "working" and "live.browser".
            items(screens, key = { "screen." + it.job }) { card ->
                LinesScreenItem(card, shown)
            }
            shown.foot?.let { foot ->
                item(key = "live.browser") {
                    LinesBrowserFoot(foot)
                }
            }
            // The working row stays while work runs or an answer is held, and goes once an answer
            // has arrived.
            if ((state.working || state.answerHeld) && !hasAnswered) {
                item(key = "working") { WorkingRow() }
            }
        }
        ChatScrollAnchor(
            listState = listState,
            expected = rows.size,
            tail = tail,
            onBind = {
                empty()
                WorkScroll.tryScroll()
                FollowOutput.autoScroll()
            },
            onBottomChange = { atBottom = it },
        )
        // The jump chip only shows after the user leaves the bottom.
        if (!atBottom) {
            Box(
                modifier = Modifier
                    .align(Alignment.BottomEnd)
                    .padding(end = Dimens.edge, bottom = Dimens.card),
            ) {
                OverlayChip(
                    text = stringResource(R.string.jump_to_now),
                    onClick = {
                        atBottom = true
                        bindHeightListener()
                    },
                )
            }
        }
    }
}

/**
 * Returns null when there is no handler or the line has no report subject, so callers can skip the
 * menu; the subject is taken once, not on each click.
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
    // Without a handler the content is drawn bare, with no long-press target.
    if (onReport == null) {
        content()
        return
    }
    var menuOpen by remember { mutableStateOf(false) }
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .tapCombinedClickable(
                "chat.reportable_card.report",
                ControlKind.ANSWER,
                line.id,
                interactionSource = remember { MutableInteractionSource() },
                indication = null,
                onClickLabel = null,
                onLongClickLabel = stringResource(R.string.report),
                onLongClick = { menuOpen = true },
                onClick = {},
            ),
    ) {
        content()
        LineMenu(
            line = line,
            expanded = menuOpen,
            onDismiss = { menuOpen = false },
            projectRoot = "",
            onReport = onReport,
        )
    }
}
