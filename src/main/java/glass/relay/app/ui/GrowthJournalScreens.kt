package glass.relay.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.MenuBook
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import glass.relay.app.R
import glass.relay.bridge.goals.GrowthJournalRow
import glass.relay.bridge.goals.GrowthPager
import glass.relay.bridge.goals.GrowthResult
import glass.relay.bridge.goals.GrowthState
import glass.relay.bridge.goals.GrowthWire

@Composable
fun GrowthJournalPage(
    state: GrowthState?,
    actions: GrowthActions,
    open: (GrowthPage) -> Unit,
    onBack: () -> Unit,
) {
    val known = state?.journal?.count ?: 0
    var entries by remember { mutableStateOf(GrowthPager<GrowthJournalRow> { it.id }) }
    var initialised by remember { mutableStateOf(false) }
    var fault by remember { mutableStateOf<GrowthResult?>(null) }
    var adding by remember { mutableStateOf<GrowthAdding?>(null) }
    // Reloads the first page whenever the journal count or the latest entry id changes.
    val latest = state?.journal?.latest?.id
    LaunchedEffect(known, latest) {
        // A missing state counts as zero, so the list is cleared without any request.
        if (known <= 0) {
            entries = entries.first(emptyList())
            return@LaunchedEffect
        }
        actions.run(GrowthWire.journalList(limit = entries.limit)) { loaded ->
            val items = loaded.entries
            if (items != null) {
                fault = null
                entries = entries.first(items)
            } else {
                // A result that carries no entries but still reports ok is replaced by a failing
                // copy with the same re and verb, so the error branch below still has a fault to
                // show.
                fault = loaded.takeUnless(GrowthResult::ok) ?: GrowthResult(loaded.re, loaded.verb, false)
            }
        }
    }

    Column(Modifier.fillMaxSize().background(Palette.ground)) {
        PushedBar(stringResource(R.string.growth_journal), onBack) { GrowthAddMenu({ adding = it }, false) }
        when {
            entries.rows.isNotEmpty() -> GrowthList {
                item { GrowthJournalSummaryItem(entries, state, open) }
                if (entries.more) {
                    item {
                        GrowthJournalMoreItem(actions, initialised, entries) {
                            initialised = true
                            entries = it
                        }
                    }
                }
            }
            // Empty state shows only when nothing exists or a load has finished with no rows;
            // otherwise any fault is shown.
            known == 0 || entries.loaded -> EmptyState(Icons.Outlined.MenuBook, R.string.growth_journal_empty)
            else -> growthSentence(fault)?.let {
                Box(Modifier.padding(20.dp)) { GrowthFault(it) }
            }
        }
    }
    // The sheet stays open until its dismiss callback clears adding.
    adding?.let {
        GrowthAddSheet(it, state, actions) { adding = null }
    }
}


@Composable
private fun GrowthJournalMoreItem(
    actions: GrowthActions,
    initialised: Boolean,
    entries: GrowthPager<GrowthJournalRow>,
    reached: (GrowthPager<GrowthJournalRow>) -> Unit,
) {
    // Keyed on the cursor, so each new next value starts at most one fetch.
    LaunchedEffect(entries.next) {
        if (!initialised || entries.next == null) return@LaunchedEffect
        actions.run(GrowthWire.journalList(entries.next, entries.limit)) {
            // A full page (for example limit 20, 20 rows) means more may follow; a short page, say
            // 13 rows, ends paging.
            it.entries?.let { items ->
                reached(entries.reach(items, items.size == entries.limit, items.lastOrNull()))
            }
        }
    }
    GrowthMore()
}
