package glass.relay.app.ui

import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import glass.relay.bridge.goals.GoalsSession
import glass.relay.bridge.goals.LoopAdjustmentRef
import glass.relay.bridge.goals.LoopCheckInAsk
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
import java.time.LocalTime

// The loop's own surface: yesterday, today, pending adjustments, what was heard,
// experiments, teardown, deletions, coaching, floors and the switch to turn it off.
@Composable
fun LoopDaysScreen(
    loopState: LoopState,
    session: GoalsSession.State,
    run: (String, suspend () -> LoopResult) -> Unit,
    onOpenHeard: () -> Unit,
    onTeardown: (Boolean) -> Unit,
    onDismissDeletions: () -> Unit,
    onOpenCoaching: () -> Unit,
    onOpenFloors: () -> Unit,
    onSwitch: (Boolean) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Card state is held here rather than inside each item, because LazyColumn drops an item's own
    // remembered state once it scrolls out of view. It still resets when this screen leaves
    // composition.
    var experimentStates by remember { mutableStateOf(emptyMap<String, LoopExperimentState>()) }
    var experimentFaults by remember { mutableStateOf(emptyMap<String, LoopResult.Failure>()) }
    var actedAdjustment by remember { mutableStateOf<LoopAdjustmentRef?>(null) }
    var adjustmentFault by remember { mutableStateOf<LoopResult.Failure?>(null) }
    var teardownBusy by remember { mutableStateOf(false) }
    var teardownFault by remember { mutableStateOf<LoopResult.Failure?>(null) }
    var checkInAsk by remember { mutableStateOf<LoopCheckInAsk?>(null) }
    var loopFault by remember { mutableStateOf<LoopResult.Failure?>(null) }
    var pendingHeard by remember { mutableStateOf(emptySet<String>()) }
    var heardFaults by remember { mutableStateOf(emptyMap<String, LoopResult.Failure>()) }
    var coachingFault by remember { mutableStateOf<LoopResult.Failure?>(null) }
    var selectedDay by remember { mutableStateOf(0) }

    // Every item key must be distinct, since LazyColumn throws on duplicate keys. Stable keys also
    // keep each card's position when optional cards above it appear or vanish.
    LazyColumn(modifier = modifier) {
        // Both the today card and the off row write this fault, so the note shows whichever failed
        // last.
        loopFault?.let { failure ->
            item(key = "fault") { LoopFailureNote(failure) }
        }
        loopState.yesterday?.let { yesterday ->
            item(key = "yesterday") { LoopYesterdayCard(yesterday) }
        }
        item(key = "today") {
            LoopTodayCard(
                state = loopState,
                run = run,
                onFault = { loopFault = it },
                checkInAsk = checkInAsk,
                onCheckInAsk = { checkInAsk = it },
                selectedDay = selectedDay,
                onSelectDay = { selectedDay = it },
            )
        }
        // Only offered while today exists and the adjustment hasn't been acted on here.
        val adjustment = loopState.adjustmentAwaiting(actedAdjustment)
        // Copied to a local so the null check below narrows it to non-null; a property read from
        // another module can't be smart cast.
        val day = loopState.day
        // An awaiting adjustment with no current day shows nothing.
        if (adjustment != null && day != null) {
            item(key = "adjustment") {
                LoopAdjustmentCard(
                    day = day,
                    adjustment = adjustment,
                    run = run,
                    onActed = { actedAdjustment = it },
                    onFault = { adjustmentFault = it },
                )
            }
        }
        // Kept outside the adjustment item, so the failure stays visible even after the card
        // itself is gone.
        adjustmentFault?.let { failure ->
            item(key = "adjustment-fault") { LoopFailureNote(failure) }
        }
        val heard = loopState.heardToday
        // The card still appears with an empty list while unread items remain, so they can be
        // opened.
        if (heard.isNotEmpty() || loopState.hasUnreadHeard) {
            item(key = "heard") {
                LoopHeardCard(
                    heard = heard,
                    state = loopState,
                    run = run,
                    onOpen = onOpenHeard,
                    pending = pendingHeard,
                    onPending = { pendingHeard = it },
                    faults = heardFaults,
                    onFaults = { heardFaults = it },
                )
            }
        }
        // Running experiments are listed before proposed ones.
        val experiments = loopState.runningExperiments + loopState.proposedExperiments
        if (experiments.isNotEmpty() || loopState.hasUnreadExperiments) {
            item(key = "experiments") {
                LoopExperimentsCard(
                    experiments = experiments,
                    state = loopState,
                    run = run,
                    states = experimentStates,
                    onStates = { experimentStates = it },
                    faults = experimentFaults,
                    onFaults = { experimentFaults = it },
                )
            }
        }
        loopState.teardownRow?.let { row ->
            item(key = "teardown") {
                LoopTeardownCard(
                    row = row,
                    onTeardown = onTeardown,
                    run = run,
                    busy = teardownBusy,
                    onBusy = { teardownBusy = it },
                    fault = teardownFault,
                    onFault = { teardownFault = it },
                )
            }
        }
        loopState.shownDeletions?.let { deletions ->
            item(key = "deletions") { LoopDeletionsCard(deletions, onDismissDeletions) }
        }
        val coaching = loopState.latestCoaching
        if (coaching != null || loopState.hasUnreadCoaching) {
            item(key = "coaching") {
                LoopCoachingCard(
                    note = coaching,
                    run = run,
                    state = loopState,
                    onOpen = onOpenCoaching,
                    fault = coachingFault,
                    onFault = { coachingFault = it },
                )
            }
        }
        // The floors and off rows are always present, whatever else the loop holds.
        item(key = "floors") { LoopFloorsRow(loopState, onOpenFloors) }
        item(key = "off") {
            LoopOffRow(
                session = session,
                onSwitch = onSwitch,
                onFault = { loopFault = it },
            )
        }
        // Switch failures come from the session rather than the loop, so they get their own note
        // apart from loopFault.
        session.fault?.let { failure ->
            item(key = "switch-fault") { LoopFailureNote(failure) }
        }
    }
}

private fun currentHour(): Int = LocalTime.now().hour
