/*
 * Chooses what the Work tab's pull-to-refresh box shows, based on the layout and the loading
 * signals. A small spinner appears only while nothing is laid out, no board exists yet, and either
 * the work read or the feed is still loading. Any other empty layout gets a still message, and a
 * non-empty layout renders the column. The column receives the current editing id plus setters
 * that write back into the two caller-owned states.
 */
package glass.relay.app.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import glass.relay.bridge.conversation.ConversationState
import glass.relay.bridge.feed.FeedPhase
import glass.relay.bridge.feed.FeedSession
import glass.relay.bridge.jobs.JobsState
import glass.relay.bridge.work.WorkBoardState
import glass.relay.bridge.work.WorkLayout
import glass.relay.bridge.work.WorkRead
import glass.relay.bridge.work.WorkSession

/** Work tab pull-to-refresh body: loading center with progress, empty with still, content with column. */
@Composable
internal fun BoxScope.WorkTabPullContent(
    layout: WorkLayout,
    board: WorkBoardState?,
    work: WorkSession.State,
    phase: FeedPhase,
    feed: FeedSession.State,
    conversation: ConversationState,
    jobs: JobsState,
    aiName: String,
    voiceOpen: Boolean,
    now: Long,
    actions: WorkActions,
    editing: MutableState<String?>,
    peeking: MutableState<String?>,
) {
    // Branches are checked in order, so an empty layout reaches the still message only when the
    // spinner condition fails.
    when {
        // For example, an empty layout with a null board and feed Loading shows the spinner; once
        // a board arrives, the same empty layout shows the still message even if reading
        // continues.
        layout.isEmpty &&
            board == null &&
            (work.read == WorkRead.Reading || phase == FeedPhase.Loading) ->
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                CircularProgressIndicator(
                    Modifier.size(24.dp),
                    color = Palette.inkMid,
                    strokeWidth = 2.dp,
                )
            }
        // Board can still be null here when neither the work read nor the feed is loading.
        layout.isEmpty -> WorkStill { WorkStillMessage(board, phase) }
        else ->
            WorkColumn(
                layout,
                phase,
                work,
                feed,
                conversation,
                jobs,
                aiName,
                voiceOpen,
                now,
                actions,
                editing.value,
                { editing.value = it },
                { peeking.value = it },
            )
    }
}
