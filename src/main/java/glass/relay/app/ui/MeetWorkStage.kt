/*
 * Shows the work chapter of a first conversation and, separately, a result that stays on screen
 * after everything is set. MeetWorkStage reads the model's board and opening time and passes them
 * through MeetWorkScreen to get the heading, the result, what goes under the window and whether
 * the work is still running. It then draws the live browser frame or a waiting word, the plan
 * rows, the activity feed, the result card and the computer offer. MeetWorkLateResult keeps the
 * result card up until the user opens it. A result counts as opened only once startActivity has
 * gone through for its address.
 */
package glass.relay.app.ui

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.CheckCircle
import androidx.compose.material.icons.outlined.RadioButtonUnchecked
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import glass.relay.app.meet.FirstConversationModel
import glass.relay.bridge.meet.MeetCard
import glass.relay.bridge.meet.MeetChapter
import glass.relay.bridge.meet.MeetWork
import glass.relay.bridge.meet.MeetWorkScreen
import glass.relay.bridge.steer.ControlKind

/**
 * The work chapter's own stage: what the agent is doing, its live window, the plan or the wait
 * under it, the live activity while it runs, the result once it lands, and the computer offer
 * when the meeting has none.
 */
@Composable
fun MeetWorkStage(model: FirstConversationModel) {
    // Each new board value recomposes the whole stage, so every value derived below is read fresh
    // from the latest board.
    val board by model.board.collectAsState()
    val opened by model.openedAt.collectAsState()
    // Keyed on the opening time, so the chapter is reported shown on first composition and again
    // each time openedAt changes.
    LaunchedEffect(opened) { model.chapterShown(MeetChapter.WORK) }
    // The plan wait is measured from the chapter's opening, on a one-second clock.
    val now by rememberNow(1_000)
    val card = board.cards[MeetChapter.WORK]
    val work = board.work
    // The result can come from the work itself or from the chapter's card; null means nothing has
    // landed yet.
    val result = MeetWorkScreen.result(work, card)
    val ended = board.ended(MeetChapter.WORK) != null
    // Running ends as soon as either a result arrives or the chapter is marked ended, and that
    // hides the activity feed further down.
    val running = result == null && !ended
    val heading = MeetWorkScreen.heading(work, card)
    // The last argument is the time since the chapter opened, in milliseconds; opened at 10_000
    // and now at 13_000 gives 3_000.
    val below = MeetWorkScreen.below(work, result, card != null, ended, now - opened)
    // The job is taken from the first place that has one: the work, then the card if it is a
    // MeetCard.Work, then the board state's stage. A null job also makes the waiting words say it
    // is not connecting.
    val job = work?.job ?: (card as? MeetCard.Work)?.job ?: board.state?.stage?.job
    // Polls the job's browser frame every 1000 ms; the result stays null until a first frame
    // exists.
    val frame = rememberBrowserFrame(job, 1_000L)

    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(top = 12.dp, bottom = 8.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        Text(
            said(heading.line),
            modifier = Modifier.semantics { heading() },
            color = Palette.ink,
            style = RelayType.headline,
            maxLines = if (heading.oneLine) 1 else Int.MAX_VALUE,
            overflow = TextOverflow.Ellipsis,
        )
        // The live window, with the words on its eyelid until the first frame arrives.
        val titles = MeetWorkScreen.windowTitles(model.computer, running).map { said(it) }
        Box(Modifier.fillMaxWidth().height(236.dp), contentAlignment = Alignment.Center) {
            if (frame != null) {
                JobFrameCard(frame, titles.joinToString(" · "), fillHeight = true)
            } else {
                // windowWords may give null, and then the fixed-height box is left empty.
                MeetWorkScreen.windowWords(MeetWorkScreen.windowWait(ended), connecting = job != null)
                    ?.let { MeetWorkWord(keyed(it)) }
            }
        }
        when (below) {
            is MeetWorkScreen.Below.Plan -> Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                below.rows.forEach { row -> PlanRow(row) }
            }
            MeetWorkScreen.Below.Planning -> MeetWorkWord(keyed(MeetWorkScreen.PLANNING_KEY))
            // BoxWait and Nothing draw nothing under the window.
            MeetWorkScreen.Below.BoxWait, MeetWorkScreen.Below.Nothing -> Unit
        }
        if (running) MeetActivityFeed(board.activities[MeetChapter.WORK].orEmpty(), Modifier.fillMaxWidth())
        // Opening the result here changes no state; only MeetWorkLateResult keeps track of whether
        // it was opened.
        result?.let { WorkResult(it, onOpened = {}) }
        if (MeetWorkScreen.computerless(model.computer)) MeetConnectComputer(model)
        // Cross-fades over 200 ms between the not-ended and ended forms of the done line when the
        // chapter ends.
        AnimatedContent(
            targetState = ended,
            transitionSpec = { fadeIn(tween(200)) togetherWith fadeOut(tween(200)) },
            label = "work-done",
        ) { done -> MeetWorkStageDone(done) }
    }
}

/**
 * The work's result, once everything is set and it has not been opened yet: it stays on the
 * screen above the summary until it is opened.
 */
@Composable
fun MeetWorkLateResult(model: FirstConversationModel) {
    val board by model.board.collectAsState()
    val allSet by model.allSet.collectAsState()
    // Saveable, so a result already opened stays hidden across configuration changes.
    var opened by rememberSaveable { mutableStateOf(false) }
    // lateResult decides from the result, allSet and the opened flag; a null answer draws nothing
    // at all.
    val result = MeetWorkScreen.lateResult(
        MeetWorkScreen.result(board.work, board.cards[MeetChapter.WORK]),
        allSet,
        opened,
    ) ?: return
    WorkResult(result, onOpened = { opened = true })
}

/** One step of the plan: its mark, its title, and a spinner while it is the one being done. */
@Composable
private fun PlanRow(row: MeetWorkScreen.Row) {
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
        Box(Modifier.size(18.dp), contentAlignment = Alignment.Center) {
            when {
                // The spinner takes precedence, so a row that breathes never shows its done or
                // open mark.
                row.breathes -> CircularProgressIndicator(Modifier.size(14.dp), color = Palette.inkMid, strokeWidth = 2.dp)
                row.state == MeetWork.Step.State.DONE ->
                    Icon(Icons.Outlined.CheckCircle, contentDescription = null, tint = Palette.ink, modifier = Modifier.size(18.dp))
                else -> Icon(Icons.Outlined.RadioButtonUnchecked, contentDescription = null, tint = Palette.inkDim, modifier = Modifier.size(18.dp))
            }
        }
        Text(
            row.title,
            color = if (row.current || row.state == MeetWork.Step.State.DONE) Palette.ink else Palette.inkMid,
            style = RelayType.body,
        )
    }
}

/** The result's title and line, with a pill that opens it when it has an address. */
@Composable
private fun WorkResult(result: MeetWork.Result, onOpened: () -> Unit) {
    val context = LocalContext.current
    MeetCardBox {
        Text(result.title, color = Palette.ink, style = RelayType.rowTitle)
        (result.summary ?: result.doneCard)?.let { Text(it, color = Palette.inkMid, style = RelayType.meta) }
        result.url?.let { url ->
            MeetPill(
                keyed(MeetWorkScreen.SEE_WHAT_I_MADE_KEY),
                primary = true,
                id = "meet.work.open_result",
                kind = ControlKind.GO,
                onClick = {
                    try {
                        // NEW_TASK is added because the context from LocalContext need not be an
                        // Activity. onOpened runs only after startActivity returns, so a failed
                        // open leaves the result offered.
                        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                        onOpened()
                    } catch (e: ActivityNotFoundException) {
                        // Nothing on the phone opens the address; the result stays offered.
                    }
                },
            )
        }
    }
}
