package glass.relay.app.ui

import androidx.compose.runtime.MutableState
import glass.relay.bridge.goals.LoopAdjustmentRef
import glass.relay.bridge.goals.LoopCheckInAsk
import glass.relay.bridge.goals.LoopCheckInDraft
import glass.relay.bridge.goals.LoopResult

// Small helpers that write a value into a MutableState, used as callbacks by the screen and its sheets.

private fun setSelectedAdjustment(state: MutableState<LoopAdjustmentRef>, value: LoopAdjustmentRef) {
    state.value = value
}

/**
 * Each failure kind has its own state, so setting one leaves the others unchanged.
 */
private fun setAdjustmentFailure(state: MutableState<LoopResult.Failure>, value: LoopResult.Failure) {
    state.value = value
}

private fun setPriorityFailure(state: MutableState<LoopResult.Failure>, value: LoopResult.Failure) {
    state.value = value
}

private fun setCheckInAsk(state: MutableState<LoopCheckInAsk>, value: LoopCheckInAsk) {
    state.value = value
}

private fun setCheckInFailure(state: MutableState<LoopResult.Failure>, value: LoopResult.Failure) {
    state.value = value
}

/**
 * Replaces the whole set rather than merging, so callers pass every pending entry; an empty set
 * clears them all.
 */
private fun setPendingExperiments(state: MutableState<Set<String>>, value: Set<String>) {
    state.value = value
}

/**
 * The map passed in becomes the full map, so any key left out loses its failure.
 */
private fun setExperimentFailures(
    state: MutableState<Map<String, LoopResult.Failure>>,
    value: Map<String, LoopResult.Failure>,
) {
    state.value = value
}

private fun setScreenFailure(state: MutableState<LoopResult.Failure>, value: LoopResult.Failure) {
    state.value = value
}

private fun setPriorityText(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setCheckInDraft(state: MutableState<LoopCheckInDraft>, value: LoopCheckInDraft) {
    state.value = value
}

private fun setSheetPhase(state: MutableState<SheetPhase>, value: SheetPhase) {
    state.value = value
}
