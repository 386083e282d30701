package glass.relay.app.ui

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Shield
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource
import glass.relay.app.R
import glass.relay.bridge.goals.GoalsSession
import glass.relay.bridge.goals.LoopAdjustmentRef
import glass.relay.bridge.goals.LoopCheckInAsk
import glass.relay.bridge.goals.LoopCommand
import glass.relay.bridge.goals.LoopExperimentState
import glass.relay.bridge.goals.LoopResult
import glass.relay.bridge.goals.LoopState
import glass.relay.bridge.goals.adjustmentAwaiting
import glass.relay.bridge.goals.hasUnreadCoaching
import glass.relay.bridge.goals.hasUnreadExperiments
import glass.relay.bridge.goals.hasUnreadHeard
import glass.relay.bridge.goals.heardToday
import glass.relay.bridge.goals.latestCoaching
import glass.relay.bridge.goals.proposedExperiments
import glass.relay.bridge.goals.runningExperiments
import glass.relay.bridge.goals.shownDeletions
import glass.relay.bridge.goals.teardownRow
import glass.relay.bridge.steer.ControlKind

/**
 * The items of Your days, top to bottom: the last fault, yesterday, today's priority and
 * check-in, an adjustment awaiting an answer, what was heard, the experiments, the teardown, the
 * deletions, the latest coaching, the floors and the switch that turns the loop off. The states
 * are the screen's, so a card that scrolls away keeps its answers and faults.
 */
internal fun LazyListScope.loopContent(
    loop: LoopState,
    state: GoalsSession.State,
    fault: MutableState<LoopResult.Failure?>,
    onRun: (LoopCommand, (LoopResult.Failure) -> Unit) -> Unit,
    hour: MutableState<Int>,
    checkInAsk: MutableState<LoopCheckInAsk?>,
    answeredAdjustment: MutableState<LoopAdjustmentRef?>,
    adjustmentFault: MutableState<LoopResult.Failure?>,
    onAsk: () -> Unit,
    dismissing: MutableState<Set<String>>,
    heardFaults: MutableState<Map<String, LoopResult.Failure>>,
    experimentFaults: MutableState<Map<String, LoopResult.Failure>>,
    deciding: MutableState<Map<String, LoopExperimentState>>,
    onOpenCard: (String) -> Unit,
    studying: MutableState<Boolean>,
    teardownFault: MutableState<LoopResult.Failure?>,
    onOpenDeletions: () -> Unit,
    onOpenCoaching: () -> Unit,
    onOpenFloors: () -> Unit,
    onTurn: (Boolean) -> Unit,
) {
    // Keys are fixed words, so a card keeps its place when the optional ones above it come and go.
    fault.value?.let { failure -> item(key = "fault") { FailureLine(failure) } }
    loop.yesterday?.let { day -> item(key = "yesterday") { LoopDayCardItem(day)(this) } }
    item(key = "today") { LazyDaysItem(loop, onRun, fault, hour, checkInAsk) }
    // Offered only while there is a day and the adjustment has not been answered here.
    val awaiting = loop.adjustmentAwaiting(answeredAdjustment.value)
    val day = loop.day
    if (awaiting != null && day != null) {
        item(key = "adjustment") { AdjustmentItem(day, awaiting, onRun, answeredAdjustment, adjustmentFault) }
    }
    // Outside the adjustment item, so the failure stays once the card is gone.
    adjustmentFault.value?.let { failure -> item(key = "adjustment-fault") { FailureLine(failure) } }
    val heard = loop.heardToday
    if (heard.isNotEmpty() || loop.hasUnreadHeard) {
        item(key = "heard") { HeardItemsScope(heard, loop, onRun, onAsk, dismissing, heardFaults)(this) }
    }
    // Running experiments come before proposed ones.
    val experiments = loop.runningExperiments + loop.proposedExperiments
    if (experiments.isNotEmpty() || loop.hasUnreadExperiments) {
        item(key = "experiments") { ExperimentItemsScope(experiments, loop, onRun, deciding, experimentFaults)(this) }
    }
    loop.teardownRow?.let { row ->
        item(key = "teardown") { with(DaysGroupItem(row, onOpenCard, onRun, studying, teardownFault)) { Content() } }
    }
    loop.shownDeletions?.let { deletions ->
        item(key = "deletions") { DaysGroup { DeletionsRow(deletions, onOpenDeletions)() } }
    }
    val coaching = loop.latestCoaching
    if (coaching != null || loop.hasUnreadCoaching) {
        item(key = "coaching") {
            DaysGroup {
                coaching?.let { CoachingCard(it) }
                SettingsRow(
                    icon = CoachingGlyph,
                    title = stringResource(R.string.coaching_notes),
                    id = "loop.coaching_notes",
                    kind = ControlKind.GO,
                    onClick = onOpenCoaching,
                )
            }
        }
    }
    // The floors and the off switch are always there, whatever else the loop holds.
    item(key = "floors") {
        DaysGroup {
            SettingsRow(
                icon = Icons.Outlined.Shield,
                title = stringResource(R.string.floors_title),
                id = "loop.floors",
                kind = ControlKind.GO,
                onClick = onOpenFloors,
                value = loop.floors.size.takeIf { it > 0 }?.toString(),
            )
        }
    }
    item(key = "off") { LoopDaysGroupItem(state, onTurn, fault)(this) }
    // Turning on or off fails in the session, not the loop, so it has its own line.
    state.fault?.let { failure -> item(key = "switch-fault") { FailureLine(failure) } }
}
