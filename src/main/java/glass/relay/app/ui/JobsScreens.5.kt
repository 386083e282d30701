package glass.relay.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import glass.relay.app.R
import glass.relay.bridge.jobs.JobsState
import glass.relay.bridge.jobs.UnreachedComputer

/**
 * Lists running work first, then computers that could not be reached, or an empty state when the
 * list is empty.
 */
@Composable
fun JobsListScreen(
    state: JobsState,
    onOpen: (String) -> Unit,
    onBack: (() -> Unit)?
) {
    val list = state.workList()
    val ground = Palette.ground
    // weight(1f) gives the list a bounded height inside the Column so it can scroll.
    Column(modifier = Modifier.fillMaxSize().background(ground)) {
        // A null onBack shows the screen without a title bar, so no back control appears.
        if (onBack != null) {
            PushedBar(stringResource(R.string.jobs_title), onBack)
        }
        if (list.isEmpty) {
            Box(modifier = Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.Center) {
                EmptyState(Glyph.working, R.string.jobs_nothing_running)
            }
            // Leaving the Column here means the empty state holds the weighted space alone, and
            // the 30 s clock below never starts while nothing is running.
            return@Column
        }
        // Ticks every 30 s so relative ages re-render without a data change.
        val now = nowEvery(30_000L)
        LazyColumn(
            modifier = Modifier.weight(1f).fillMaxWidth(),
            contentPadding = PaddingValues(vertical = 8.dp),
        ) {
            // LazyColumn keys must be unique across both item groups; running rows use their id so
            // scroll position and row state follow a row when the list reorders.
            items(list.rows, key = { it.id }) { row -> RunningWorkRow(row, now, onOpen) }
            // Unreached rows carry no session id, so they are keyed by the computer's name.
            items(list.unreached, key = { "unreached.${it.name}" }) { u ->
                UnreachedComputerRow(u)
            }
        }
    }
}

@Composable
private fun UnreachedComputerRow(u: UnreachedComputer) {
    // The first padding sits outside the wash as a margin between rows; the second, after
    // background, insets the content inside it.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 8.dp)
            // A grey wash rather than a status border.
            .background(Palette.ink.copy(alpha = 0.10f))
            .padding(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A plain grey dot: an unreached computer has no session to draw an identity from.
        Box(Modifier.size(10.dp).clip(CircleShape).background(Palette.muted))
        Spacer(Modifier.size(12.dp))
        Column(modifier = Modifier.fillMaxWidth()) {
            Text(
                u.name,
                color = Palette.muted,
                style = MaterialTheme.typography.titleMedium,
            )
            Text(
                stringResource(R.string.jobs_computer_unreached),
                color = Palette.muted,
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}
