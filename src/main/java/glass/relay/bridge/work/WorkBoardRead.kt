package glass.relay.bridge.work

import glass.relay.bridge.feed.FeedFault

/**
 * The outcome of reading the work board:
 *
 * - [Absent] — there is no board.
 * - [Board] — the board.
 * - [Failed] — the read failed with the given [FeedFault].
 */
public sealed class WorkBoardRead {
    /**
     * Having no board is not a fault; only Failed carries a FeedFault.
     */
    public data object Absent : WorkBoardRead()
    public data class Board(val board: WorkBoard) : WorkBoardRead()
    public data class Failed(val fault: FeedFault) : WorkBoardRead()
}
