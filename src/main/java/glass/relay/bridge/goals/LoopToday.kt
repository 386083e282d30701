package glass.relay.bridge.goals

import glass.relay.bridge.day.Unreadable
import glass.relay.bridge.day.present
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * The top of Loop, from a `loop.today` read: the plan's moves and the local [date] the
 * board was scored on, if the read carried one.
 */
data class LoopToday(
    val date: String?,
    val moves: List<LoopTodayMove>,
) {
    /** What the board's state closes with. */
    enum class Closing { TodayDone, HardThingDone }

    /** How many moves are done. */
    val doneCount: Int get() = moves.count { it.done }

    /** The whole board is done; an empty board is never complete. */
    val isComplete: Boolean get() = moves.isNotEmpty() && moves.all { it.done }

    /** The order the page draws the moves: not-yet-done first, then the completed, never shuffled. */
    val drawnMoves: List<LoopTodayMove>
        get() = moves.filter { !it.done } + moves.filter { it.done }

    /**
     * How the board closes: [Closing.TodayDone] once every move is done, otherwise
     * [Closing.HardThingDone] once any hard thing is done, otherwise null.
     */
    val closing: Closing?
        get() = when {
            isComplete -> Closing.TodayDone
            // This is checked after isComplete, so a fully done board reports TodayDone even when
            // a hard thing is done.
            moves.any { it.kind == LoopTodayMove.Kind.HardThing && it.done } -> Closing.HardThingDone
            else -> null
        }

    /**
     * The same board with [ids] shown done. A move this read does not carry stays as it is.
     */
    fun marking(ids: Set<String>): LoopToday {
        // An empty set returns this same board without a copy.
        if (ids.isEmpty()) return this
        return copy(moves = moves.map { move -> if (move.id in ids) move.copy(done = true) else move })
    }

    /**
     * The `loop.mark` command that marks [move] on the board's date, or on [scoredOn]
     * when the read carried none. Null when the move does not mark by tap or has no target.
     */
    @Throws(JSONException::class)
    fun markCommand(move: LoopTodayMove, scoredOn: String? = null): JSONObject? {
        if (!move.marksByTap) return null
        val id = move.target ?: return null
        // The board's own date wins over scoredOn; when both are null, null is passed on.
        return LoopWire.markDone(date ?: scoredOn, id)
    }

    companion object {
        @Throws(Unreadable::class)
        internal fun decode(o: JSONObject): LoopToday {
            val raw = present(o, "moves")
            val array = raw as? JSONArray
            // A moves value that is present but not an array fails the whole read; a null one
            // gives an empty board.
            if (raw != null && array == null) throw Unreadable("moves")
            val moves = array?.let {
                (0 until it.length()).mapNotNull { index ->
                    // A move that cannot be read is skipped; the day keeps the moves it can read.
                    val move = it.opt(index) as? JSONObject
                    move?.let { item ->
                        try {
                            LoopTodayMove.decode(item)
                        } catch (e: Exception) {
                            null
                        }
                    }
                }.let { list ->
                    // The first move with a given id wins.
                    val seen = HashSet<String>()
                    // add returns false for an id already seen, so ids a, b, a keep a, b.
                    list.filter { move -> seen.add(move.id) }
                }
            }.orEmpty()
            return LoopToday(
                date = LoopDate.normalised(loopText(o, "date")),
                moves = moves,
            )
        }
    }
}
