@file:JvmName("WorkReaderKt")

package glass.relay.bridge.work

/**
 * A read board replaces the held state entirely. A failure keeps the held state, so a fault never
 * clears what is shown.
 */
fun WorkBoardState.Companion.afterRead(held: WorkBoardState, outcome: WorkBoardRead): WorkBoardState =
    when (outcome) {
        // Absence resets to an empty board state.
        WorkBoardRead.Absent -> WorkBoardState()
        is WorkBoardRead.Board -> WorkBoardState.of(outcome.board)
        // A failed read keeps the held state.
        is WorkBoardRead.Failed -> held
    }
