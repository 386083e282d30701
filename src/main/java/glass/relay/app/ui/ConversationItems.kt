package glass.relay.app.ui

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import glass.relay.app.attach.AttachmentQueue
import glass.relay.bridge.attach.AttachmentUpload
import glass.relay.bridge.conversation.CardPress
import glass.relay.bridge.conversation.ConversationRow
import glass.relay.bridge.conversation.ConversationState
import glass.relay.bridge.jobs.WorkerCard
import glass.relay.bridge.live.LiveScreenCard
import glass.relay.bridge.report.AiReportSubject
import glass.relay.bridge.work.WorkSession

/**
 * The transcript's items, in order: the [header], one item per conversation row (keyed by the
 * row's key), the live screens placed at the foot, the foot browser, and the working row while a
 * turn runs and no live work row already shows it.
 */
internal fun buildConversationItems(
    header: (@Composable () -> Unit)?,
    rows: List<ConversationRow>,
    listAtFoot: List<LiveScreenCard>,
    shown: LiveScreensShown,
    state: ConversationState,
    liveWork: Boolean,
    newestRunning: String?,
    onCardPress: (String, CardPress) -> Unit,
    onAction: (String, String) -> Unit,
    onOpenJob: (String) -> Unit,
    onReport: ((AiReportSubject) -> Unit)?,
    onSteer: ((String) -> Unit)?,
    workState: WorkSession.State,
    actions: WorkActions?,
    title: String,
    compact: Boolean,
    cards: List<WorkerCard>,
    uploads: Map<String, AttachmentUpload>,
    queue: AttachmentQueue?,
    missing: MutableState<Boolean>,
    stamp: Long,
    lazyListScope: LazyListScope,
) = with(lazyListScope) {
    if (header != null) item(key = "header") { header() }
    val rowContent = LinesItemsIndexedContent(
        rows, newestRunning, onOpenJob, state, onReport, { line, reaction -> onAction(line.id, reaction) },
        workState, actions, title, compact, shown, cards, uploads, queue, missing, stamp, onCardPress,
        onSteer ?: {}, rows,
    )
    items(rows.size, key = { rows[it].key }, contentType = LinesItemsIndexedContentType(rows)) { rowContent(this, it) }
    // Prefixed, so a screen's key never meets a row key or the fixed keys below.
    val screenContent = LinesItemsContent(listAtFoot, shown)
    items(listAtFoot.size, key = { "screen." + listAtFoot[it].job }, contentType = LinesItemsContentType({ null }, listAtFoot)) {
        screenContent(this, it)
    }
    shown.foot?.let { foot -> item(key = "live.browser") { LiveBrowserFoot(foot) } }
    // A live work row already spins for the turn.
    if ((state.working || state.answerHeld) && !liveWork) item(key = "working") { WorkingRow() }
}
