package glass.relay.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.History
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import glass.relay.app.R
import glass.relay.bridge.goals.GrowthPager
import glass.relay.bridge.goals.GrowthPastGoal
import glass.relay.bridge.goals.GrowthResult
import glass.relay.bridge.goals.GrowthWire

@Composable
fun GrowthPastPage(actions: GrowthActions, onBack: () -> Unit) {
    var pager by remember { mutableStateOf(GrowthPager<GrowthPastGoal> { it.id }) }
    var busy by remember { mutableStateOf(false) }
    var fault by remember { mutableStateOf<GrowthResult?>(null) }

    // Keyed on Unit, so the first page is requested once each time this page enters composition,
    // not on every recomposition.
    LaunchedEffect(Unit) {
        actions.run(GrowthWire.goalsPast(limit = pager.limit)) { result ->
            val page = result.pastGoals
            // A result without a page counts as a failure, even when it reports ok.
            fault = if (page == null) result.takeIf { !it.ok } ?: GrowthResult(
                re = result.re, ok = false, verb = result.verb
            ) else null
            // Only a present page replaces the pager; on failure the earlier rows stay as they
            // were.
            if (page != null) pager = pager.first(page)
        }
    }

    Column(
        modifier = Modifier.fillMaxSize().background(Palette.ground),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        PushedBar(stringResource(R.string.growth_past), onBack)

        // Rows take precedence over the fault, so a failure after rows exist shows no fault. The
        // empty state needs pager.loaded. Otherwise this shows the fault, or nothing while
        // growthSentence gives null.
        when {
            pager.rows.isNotEmpty() -> GrowthList {
                item { GrowthPastHeaderItem(pager) }
                // busy is held by this page, so the more item reports its changes back through the
                // callback.
                if (pager.more) item { GrowthPastMoreItem(actions, busy, pager) { busy = it } }
            }

            pager.loaded -> EmptyState(
                icon = Icons.Outlined.History,
                line = R.string.growth_no_past,
            )

            else -> growthSentence(fault)?.let { sentence ->
                Box(
                    modifier = Modifier.padding(20.dp),
                    contentAlignment = Alignment.TopStart
                ) {
                    GrowthFault(sentence)
                }
            }
        }
    }
}
