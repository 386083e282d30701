/*
 * Lists the feed's earlier rows grouped by day. The rows come from feed.board.drawn over the
 * approvals, sessions and live jobs. WorkList.earlier splits them into days against a clock that
 * ticks every 30 seconds, and the list gives each labelled day a heading above its rows. A "show
 * more" item closes the list while the board has more history. With no days and nothing more to
 * fetch, a centred message picked by the feed phase stands in for the list.
 */
package glass.relay.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.History
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import glass.relay.app.R
import glass.relay.app.telemetry.TrackScreen
import glass.relay.bridge.conversation.ConversationState
import glass.relay.bridge.conversation.DayLabel
import glass.relay.bridge.feed.FeedPhase
import glass.relay.bridge.feed.FeedSession
import glass.relay.bridge.jobs.JobsState
import glass.relay.bridge.jobs.WorkList
import glass.relay.bridge.work.earlier

/**
 * What the Work list leaves out: earlier days' finishes, wake-ups and ideas, grouped by day, with
 * a row that pages in more of the feed's history.
 */
@Composable
internal fun WorkEarlierScreen(
    feed: FeedSession.State,
    conversation: ConversationState,
    jobs: JobsState,
    actions: WorkActions,
    onBack: () -> Unit,
) {
    TrackScreen("work.earlier")
    // The time moves on every 30 s, so the day grouping below is worked out again even when no new
    // data arrives.
    val now = nowEvery(30_000L)
    // The rows are derived again only when one of these four inputs changes. The pair is split
    // into the rows and the feed phase.
    val (rows, phase) = remember(feed.board, conversation.approvals, jobs.sessions, jobs.live) {
        feed.board.drawn(conversation.approvals, jobs.sessions, jobs.live)
    }
    // The day grouping depends on both the rows and the current time, so it is keyed on both.
    val days = remember(rows, now) { WorkList.earlier(rows, now) }
    // Records which rows are unfolded, by row id. It is plain remember, so it is lost when the
    // screen leaves composition.
    val unfolded = remember { mutableStateMapOf<String, Boolean>() }
    val fetchingMore = remember { mutableStateOf(false) }
    Column(Modifier.fillMaxSize().background(Palette.ground)) {
        PushedBar(stringResource(R.string.work_earlier), onBack)
        // The message shows only when there are no days and nothing left to page in. With no days
        // but more history, the list still draws so the show-more item can fetch it.
        if (days.isEmpty() && !feed.board.hasMore) {
            Box(Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.Center) {
                when (phase) {
                    FeedPhase.Loading -> Text(stringResource(R.string.feed_loading), color = Palette.inkMid, style = RelayType.body)
                    is FeedPhase.Unreachable -> EmptyState(Icons.Outlined.History, R.string.feed_didnt_answer)
                    else -> EmptyState(Icons.Outlined.History, R.string.feed_nothing_yet)
                }
            }
            // Ends the column here, so the list below is not drawn under the message.
            return@Column
        }
        LazyColumn(Modifier.weight(1f).fillMaxWidth(), contentPadding = PaddingValues(bottom = 24.dp)) {
            for (day in days) {
                // A day with a null label gets no heading, and its rows run on under the heading
                // before them.
                day.label?.let { label ->
                    item(key = "day.${day.id}") { WorkEarlierDayHeading(label).invoke(this) }
                }
                // The "row.", "day." and "more" prefixes keep item keys distinct within one
                // LazyColumn, which rejects duplicate keys.
                items(day.items, key = { "row.${it.id}" }) { row ->
                    WorkEarlierFeedRow(row, now, feed, jobs, unfolded, actions).invoke(this)
                }
            }
            if (feed.board.hasMore) {
                item(key = "more") { WorkEarlierShowMoreItem(actions, fetchingMore) }
            }
        }
    }
}

/** A day's title above its rows: today, yesterday or the date, the year only when not this one. */
@Composable
internal fun DayHeading(label: DayLabel) {
    val text = dayLabelText(label)
    // The heading semantics let screen readers move from day to day.
    Text(
        text,
        Modifier.fillMaxWidth().padding(start = 20.dp, end = 20.dp, top = 24.dp, bottom = 4.dp).semantics { heading() },
        color = Palette.inkMid,
        style = RelayType.meta,
    )
}
