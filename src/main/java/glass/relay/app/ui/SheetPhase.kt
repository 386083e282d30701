package glass.relay.app.ui

import glass.relay.bridge.goals.LoopResult

/** What the add sheet is showing. */
internal sealed class SheetPhase {
    /** A request is in progress. */
    data object Working : SheetPhase()

    /** The user is editing. */
    data object Editing : SheetPhase()

    /** The request failed, and [SheetPhase.Failed.failure] says how. */
    data class Failed(val failure: LoopResult.Failure) : SheetPhase()

    /** Finished. */
    data object Done : SheetPhase()
}
