package glass.relay.bridge.work

import glass.relay.bridge.feed.FeedFault

// State of the Work read for the current box.
sealed class WorkRead {
    data object Reading : WorkRead()

    // Work answered with its board.
    data object Read : WorkRead()

    // Work reported that there is no board.
    data object Absent : WorkRead()

    data class Failed(val fault: FeedFault) : WorkRead()

    /**
     * Only Read counts. Reading, Absent and Failed all give false.
     */
    val boxKnowsWork: Boolean get() = this == Read
}
