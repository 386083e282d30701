package glass.relay.app.ui

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ChatBubbleOutline
import androidx.compose.material.icons.outlined.ErrorOutline
import androidx.compose.material.icons.outlined.KeyboardArrowDown
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.SmallFloatingActionButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import glass.relay.app.R
import glass.relay.bridge.jobs.JobResult
import glass.relay.bridge.jobs.JobTranscript
import glass.relay.bridge.jobs.SessionPage
import kotlinx.coroutines.launch

/*
 * Shows a job's conversation: the empty states, the scrolling transcript
 * and the jump-to-end control.
 */
@Composable
private fun JobConversation(
    transcript: JobTranscript,
    working: Boolean,
    job: String,
    result: JobResult? = null,
    page: SessionPage,
    onRetry: () -> Unit,
) {
    val problem = page.problem
    // The spinner or problem only takes the place of an empty transcript. A non-null value drives
    // both the empty-state box and the top slot of the column.
    val transcriptLoading: (@Composable () -> Unit)? = if (transcript.isEmpty()) {
        when (page.body) {
            SessionPage.Body.Waiting -> {
                { CircularProgressIndicator() }
            }
            SessionPage.Body.Problem -> if (problem != null) {
                { SessionProblem(problem, false, onRetry) }
            } else null
            else -> null
        }
    } else null
    // With a result present, an empty transcript still uses the column, so the result shows under
    // the loading slot.
    if (transcript.isEmpty() && result == null) {
        Box(Modifier.fillMaxSize().padding(horizontal = 20.dp), contentAlignment = if (transcriptLoading != null) Alignment.TopCenter else Alignment.Center) {
            if (transcriptLoading != null) transcriptLoading()
            else if (working) EmptyState(Glyph.working, R.string.job_getting_started)
            else EmptyState(Icons.Outlined.ChatBubbleOutline, R.string.job_nothing_said)
        }
        return
    }
    val scroll = rememberScrollState()
    val opened = remember { mutableStateMapOf<String, Boolean>() }
    val scope = rememberCoroutineScope()
    val still = reduceMotion()
    BoxWithConstraints(Modifier.fillMaxSize()) {
        val viewport = constraints.maxHeight
        // Keyed on viewport so the derived state uses the current height after a resize.
        val atEnd by remember(viewport) {
            derivedStateOf {
                // Before the first layout, maxValue is Int.MAX_VALUE, so this counts as at the end
                // and the jump button stays hidden. Otherwise it is at the end when less than one
                // viewport is left below: maxValue 3000, value 2200 and viewport 900 leave 800,
                // which counts as at the end.
                scroll.maxValue == Int.MAX_VALUE || scroll.maxValue - scroll.value <= viewport
            }
        }
        // Runs on first show and again whenever the viewport height changes. It is not keyed on
        // the rows, so new rows alone do not trigger it.
        LaunchedEffect(scroll, viewport) {
            if (still) scroll.scrollTo(scroll.maxValue) else scroll.animateScrollTo(scroll.maxValue)
        }
        // The minimum height plus bottom arrangement keeps a short transcript pinned to the bottom
        // of the screen.
        Column(Modifier.fillMaxSize().verticalScroll(scroll).heightIn(min = maxHeight).padding(horizontal = 20.dp).padding(top = 24.dp, bottom = 16.dp), verticalArrangement = Arrangement.spacedBy(16.dp, Alignment.Bottom), horizontalAlignment = Alignment.Start) {
            transcriptLoading?.invoke()
            transcript.rows.forEach { row ->
                key(row.id) {
                    when (row) {
                        is JobTranscript.Row.Line -> SaidRow(row.said)
                        is JobTranscript.Row.Steps -> {
                            val fold = row.fold
                            val expanded = opened[fold.id] == true
                            Box(Modifier.tucked(4.dp), contentAlignment = Alignment.TopStart) {
                                // A fold missing from the map counts as closed, so the first tap
                                // opens it.
                                FoldRow(fold, expanded) { opened[fold.id] = opened[fold.id] != true }
                            }
                        }
                        is JobTranscript.Row.Fault -> Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                            Icon(Icons.Outlined.ErrorOutline, null, Modifier.size(16.dp).padding(top = 2.dp), tint = Palette.live)
                            Text(row.said.text, style = RelayType.meta, color = Palette.live)
                        }
                    }
                }
            }
            if (result != null) JobResultBlock(result, job)
        }
        AnimatedVisibility(
            visible = !atEnd,
            modifier = Modifier.align(Alignment.BottomEnd).padding(end = 20.dp, bottom = 16.dp),
            enter = fadeIn(tween(200)),
            exit = fadeOut(tween(200)),
        ) {
            SmallFloatingActionButton(onClick = {
                scope.launch {
                    if (still) scroll.scrollTo(scroll.maxValue) else scroll.animateScrollTo(scroll.maxValue)
                }
            }) {
                Icon(Icons.Outlined.KeyboardArrowDown, null)
            }
        }
    }
}
