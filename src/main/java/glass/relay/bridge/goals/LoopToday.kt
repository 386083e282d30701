package glass.relay.bridge.goals

import glass.relay.bridge.day.Unreadable
import glass.relay.bridge.day.present
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.time.temporal.ChronoUnit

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

/**
 * The day [name]'s latest reading is for: the summary's own date, or the last
 * day in that score's series when the summary carries none.
 *
 * `null` before any reading exists.
 */
fun LoopScores.lastDay(name: LoopScoreName): String? =
    date ?: series[name]?.lastOrNull()?.date

/**
 * The readings of [name] that fall within [window] days ending at [lastDay].
 *
 * Empty when there is no reading of `name` at all.
 */
fun LoopScores.points(name: LoopScoreName, window: LoopScoreWindow): List<LoopScorePoint> {
    // No reading of this name at all gives an empty list, even when the summary carries a date.
    val run = series[name] ?: return emptyList()
    val last = lastDay(name) ?: return emptyList()
    // The window counts the last day itself, so a window of 7 days starts 6 days before it. An
    // unparseable last day gives an empty list.
    val first = LoopDate.plus(last, 1 - window.days) ?: return emptyList()
    // Dates are compared as strings, so this relies on their text order matching calendar order.
    return run.filter { it.date in first..last }
}

/** The last week of [name]'s readings, as the dial's sparkline draws them. */
fun LoopScores.sparkline(name: LoopScoreName): List<LoopScorePoint> = points(name, LoopScoreWindow.Week)

/**
 * Readings strictly before [name]'s latest day, within [within] days when given.
 */
fun LoopScores.earlier(name: LoopScoreName, within: Int? = null): List<LoopScorePoint> {
    val run = series[name] ?: return emptyList()
    val last = lastDay(name) ?: return emptyList()
    // With no window the floor is the empty string, which every date is at or above. With 30 it is
    // the last day minus 30, so the 30 days before it are kept.
    val floor = within?.let { LoopDate.plus(last, -it) } ?: ""
    return run.filter { it.date < last && it.date >= floor }
}

/**
 * How the current reading sits against the thirty days of readings before it.
 * Null when there is no current reading.
 */
fun LoopScores.usual(name: LoopScoreName): LoopUsual? {
    val value = score(name)?.value ?: return null
    // While calibrating, the comparison is told so through the flag rather than skipped here.
    return LoopScoring.usual(value, earlier(name, 30).map { it.value }, calibrating != null)
}

/**
 * Whether the current reading is strictly above every earlier one, given at
 * least seven of them. Never while calibrating.
 */
fun LoopScores.isPersonalBest(name: LoopScoreName): Boolean {
    if (calibrating != null) return false
    val value = score(name)?.value ?: return false
    // No window here, so every earlier reading in the series counts toward the seven.
    val recent = earlier(name)
    // The comparison is strict, so tying any earlier reading is not a best.
    return recent.size >= 7 && recent.all { value > it.value }
}

/**
 * The highest reading in [name]'s series, the earliest one on a tie.
 *
 * `null` whenever the series is shorter than two readings.
 */
fun LoopScores.personalBest(name: LoopScoreName): LoopScorePoint? {
    val run = series[name] ?: return null
    // A single reading is not reported as a best.
    if (run.size < 2) return null
    // A later equal value never replaces the held one, so the earliest of a tie wins.
    return run.reduceOrNull { best, point -> if (point.value > best.value) point else best }
}

/**
 * The length of [name]'s latest run from [LoopScoring.runs].
 *
 * Reported only when the run ends on [lastDay] (or the summary has no date),
 * and only from three readings on.
 */
fun LoopScores.streak(name: LoopScoreName): Int? {
    val readings = series[name].orEmpty()
    val stretch = LoopScoring.runs(readings).lastOrNull() ?: return null
    // A run that ends before the latest day is stale. With no summary date, the check is skipped.
    if (stretch.lastOrNull()?.date != lastDay(name) && date != null) return null
    // Runs of one or two readings give null.
    return if (stretch.size >= 3) stretch.size else null
}

/** Which dials the page draws. Progress and Energy, plus Courage when there is one. */
val LoopScores.shownScores: List<LoopScoreName>
    get() = if (courage == null) {
        listOf(LoopScoreName.Progress, LoopScoreName.Energy)
    } else {
        listOf(LoopScoreName.Progress, LoopScoreName.Energy, LoopScoreName.Courage)
    }

/**
 * The rows that put the named reading together.
 *
 * Progress is Direction and Execution side by side; Direction and Execution
 * each list their contributors; every other name has none.
 */
fun LoopScores.parts(name: LoopScoreName): List<LoopScore> = when (name) {
    // A missing side is dropped, so Progress may show one row or none.
    LoopScoreName.Progress -> listOfNotNull(direction, execution)
    LoopScoreName.Direction -> direction?.contributors.orEmpty()
    LoopScoreName.Execution -> execution?.contributors.orEmpty()
    else -> emptyList()
}

/**
 * The scene to show, when it has any moves. A day with no moves has nothing
 * to frame.
 */
val LoopScores.shownToday: LoopToday?
    get() = today?.takeIf { it.moves.isNotEmpty() }

/**
 * Today's live standing so far.
 *
 * Null when there is no live standing, or when it is not for a later day than
 * the summary's own date.
 */
val LoopScores.soFar: LoopLive?
    get() {
        val standing = live ?: return null
        val day = date
        // A standing for the summary's day or earlier adds nothing, so only a later day shows.
        return if (day == null || standing.date > day) standing else null
    }

/**
 * How the live standing sits against the thirty days of readings before its
 * own day. Null when there is no live standing or no live value for [name].
 */
fun LoopScores.soFarUsual(name: LoopScoreName): LoopUsual? {
    val live = soFar ?: return null
    val value = live.score(name)?.value ?: return null
    // An unparseable live date leaves no lower bound.
    val floor = LoopDate.plus(live.date, -30) ?: ""
    // This matches the window in usual, but counts back from the live day instead of the latest
    // reading.
    val prior = series[name].orEmpty().filter { it.date < live.date && it.date >= floor }
    return LoopScoring.usual(value, prior.map { it.value }, calibrating != null)
}

/** The Hard Thing, whatever its state. Null when the courage score carries none. */
val LoopScores.hardThing: LoopHardThing?
    get() = courage?.hardThing

/** The Hard Thing's date when it differs from the summary's date. */
val LoopScores.hardThingOtherDay: String?
    get() {
        val d = hardThing?.date ?: return null
        val ref = date ?: return null
        // Null when either date is missing.
        return if (d != ref) d else null
    }

/**
 * The days the Hard Thing has been waiting: from its waiting-since date to the
 * summary's date, or to its own date when the summary has none. Null under one day.
 */
val LoopScores.hardThingWaitedDays: Int?
    get() {
        val thing = hardThing ?: return null
        val since = thing.waitingSince?.let { LoopDate.parse(it) } ?: return null
        val until = (date ?: thing.date)?.let { LoopDate.parse(it) } ?: return null
        // Counts whole days, so a until before since is negative and dropped below.
        val days = ChronoUnit.DAYS.between(since, until).toInt()
        return if (days >= 1) days else null
    }

/** The courage streak, when it is above zero. */
val LoopScores.courageStreak: Int?
    get() = courage?.streak?.takeIf { it > 0 }

/**
 * The milestone marks the goals page draws: the courage streak from its second
 * day, and the scores currently at a personal best.
 */
val LoopScores.badges: List<LoopBadge>
    get() {
        val list = ArrayList<LoopBadge>()
        // The badge starts at 2, while courageStreak already shows from 1.
        courage?.streak?.takeIf { it >= 2 }?.let { streakDays ->
            list.add(LoopBadge.CourageStreak(streakDays))
        }
        val names = listOf(LoopScoreName.Progress, LoopScoreName.Energy, LoopScoreName.Courage)
            .filter { isPersonalBest(it) }
        // All the names share one badge, and none are added when the list is empty.
        if (names.isNotEmpty()) list.add(LoopBadge.PersonalBest(names))
        return list
    }
