package glass.relay.bridge.goals

import glass.relay.bridge.day.present
import org.json.JSONObject

/**
 * The decoded scores block. While [calibrating] is present, every [figure] is a
 * [Figure.Calibrating]. [series] holds each named score's points, oldest first.
 */
data class LoopScores(
    val date: String?,
    val calibrating: LoopCalibrating?,
    val needsGoal: Boolean,
    val bottleneck: LoopBottleneck?,
    /** Further limits, sorted by rank. */
    val more: List<LoopBottleneck>,
    val floor: LoopScoreFloor?,
    val progress: LoopScore?,
    val direction: LoopScore?,
    val execution: LoopScore?,
    val energy: LoopScore?,
    /** Each named score's points, oldest first. Absent reads as none. */
    val series: Map<LoopScoreName, List<LoopScorePoint>> = emptyMap(),
    /** The courage record, or null when absent or unreadable. */
    val courage: LoopCourage? = null,
    /** Today's figures, or null when absent or unreadable. */
    val today: LoopToday? = null,
    /** The live state, or null when absent or unreadable. */
    val live: LoopLive? = null,
    /** Non-blank move text per score, keyed by [LoopScoreName]. */
    val changes: Map<LoopScoreName, String> = emptyMap(),
    /** What moved, or null. */
    val moved: String? = null,
    /** The pace reads; empty when absent. */
    val pace: List<LoopPace> = emptyList(),
) {
    /** The needs-goal state first, then the top limit, else none. */
    val top: Top get() = when {
        // A payload that sets needs_goal and also carries a bottleneck reads as NeedsGoal, so the
        // limit is never the top state in that case.
        needsGoal -> Top.NeedsGoal
        bottleneck != null -> Top.Bottleneck(bottleneck)
        else -> Top.None
    }

    sealed class Top {
        data class Bottleneck(val bottleneck: LoopBottleneck) : Top()
        data object NeedsGoal : Top()
        data object None : Top()
    }

    /** The top limit's title, or the dash when there is none. */
    val headline: String get() = bottleneck?.title ?: DASH

    /** The goal of the top limit, or null. */
    val headingGoal: String? get() = bottleneck?.goal

    /** A score's display text: the formatted value, or a dash when withheld or calibrating. */
    sealed class Figure {
        abstract val text: String
        data class Value(override val text: String) : Figure()
        data class Withheld(val reason: String?) : Figure() {
            override val text: String get() = DASH
        }
        data class Calibrating(val calibrating: LoopCalibrating) : Figure() {
            override val text: String get() = DASH
        }
    }

    /**
     * The top limit comes first, then the rest in rank order. With no top limit this is just
     * [more].
     */
    val ranked: List<LoopBottleneck>
        get() = listOfNotNull(bottleneck) + more

    fun figure(name: LoopScoreName): Figure {
        // While calibrating, every score shows the calibrating figure.
        calibrating?.let { return Figure.Calibrating(it) }
        return figure(score(name))
    }

    /** Each score by name — `null` when there is none. */
    fun score(name: LoopScoreName): LoopScore? {
        return when (name) {
            LoopScoreName.Progress -> progress
            LoopScoreName.Direction -> direction
            LoopScoreName.Execution -> execution
            LoopScoreName.Energy -> energy
            LoopScoreName.Courage -> courage?.score
            // Unknown never searches the contributors, even if one carries that name.
            LoopScoreName.Unknown -> null
            else -> {
                // Other names are looked up among the direction contributors, then the
                // execution contributors.
                (direction?.contributors ?: emptyList()).firstOrNull { it.name == name }
                    ?: (execution?.contributors ?: emptyList()).firstOrNull { it.name == name }
            }
        }
    }

    /** The direction and execution figures, or null while calibrating. */
    val partsFigures: Pair<String, String>?
        get() {
            // The companion figure ignores calibrating, so this check keeps both figures hidden
            // while calibrating, as figure(name) does.
            if (calibrating != null) return null
            return figure(direction).text to figure(execution).text
        }

    companion object {
        const val DASH = "—"

        /** A score's figure: the formatted value, or withheld with the score's reason,
         *  or withheld without a reason when there is no score. */
        fun figure(score: LoopScore?): Figure = when {
            score == null -> Figure.Withheld(null)
            // A present value wins over any withheld reason on the same score.
            score.value != null -> Figure.Value(LoopScore.format(score.value))
            else -> Figure.Withheld(score.withheld)
        }

        /**
         * An absent or non-object block decodes to null, and a needs_goal that is not a JSON
         * boolean reads as false.
         */
        internal fun decode(o: JSONObject): LoopScores {
            // Sorted by rank; the index keeps equal ranks in their arrival order.
            val more = loopList(o, "more", LoopBottleneck.Companion::decode)
                .withIndex()
                .sortedWith(compareBy({ it.value.rank }, { it.index }))
                .map { it.value }

            // name → date → point: one point per date, a later duplicate replaces an earlier one.
            val series = HashMap<LoopScoreName, List<LoopScorePoint>>()
            val seriesO = present(o, "series") as? JSONObject
            if (seriesO != null) {
                val names = seriesO.keys()
                while (names.hasNext()) {
                    // If two raw keys read as the same name, the array iterated last replaces the
                    // earlier one.
                    val raw = names.next()
                    val name = LoopScoreName.of(raw)
                    // Unknown names are skipped.
                    if (name == LoopScoreName.Unknown) continue
                    // A key whose value is not an array adds no entry at all, so score lookups for
                    // that name find nothing.
                    val arr = seriesO.optJSONArray(raw) ?: continue
                    val byDate = HashMap<String, LoopScorePoint>()
                    for (i in 0 until arr.length()) {
                        val pt = arr.optJSONObject(i) ?: continue
                        val date = LoopDate.normalised(present(pt, "date") as? String) ?: continue
                        // A point whose value fails validation is dropped before it reaches
                        // byDate, so it never replaces an earlier valid point for the same date.
                        LoopScore.valid((present(pt, "value") as? Number)?.toDouble())
                            ?.let { byDate[date] = LoopScorePoint(date, it) }
                    }
                    // byDate has no order, so the points are sorted by their normalised date text.
                    // A name whose array holds no usable points still gets an empty list.
                    series[name] = byDate.values.sortedBy { it.date }
                }
            }
            return LoopScores(
                date = LoopDate.normalised(loopText(o, "date")),
                calibrating = (present(o, "calibrating") as? JSONObject)
                    ?.let(LoopCalibrating.Companion::decode),
                needsGoal = (present(o, "needs_goal") as? Boolean) ?: false,
                bottleneck = (present(o, "bottleneck") as? JSONObject)
                    ?.let(LoopBottleneck.Companion::decode),
                more = more,
                floor = (present(o, "floor") as? JSONObject)?.let(LoopScoreFloor.Companion::decode),
                progress = (present(o, "progress") as? JSONObject)
                    ?.let { LoopScore.decode(it, LoopScoreName.Progress) },
                direction = (present(o, "direction") as? JSONObject)
                    ?.let { LoopScore.decode(it, LoopScoreName.Direction) },
                execution = (present(o, "execution") as? JSONObject)
                    ?.let { LoopScore.decode(it, LoopScoreName.Execution) },
                energy = (present(o, "energy") as? JSONObject)
                    ?.let { LoopScore.decode(it, LoopScoreName.Energy) },
                series = series,
                // An unreadable record is treated as absent.
                courage = (present(o, "courage") as? JSONObject)?.let {
                    // A failing courage, today or live decode yields null rather than failing the
                    // whole block. The other blocks are decoded without this guard.
                    try { LoopCourage.decode(it) } catch (e: Exception) { null }
                },
                today = (present(o, "today") as? JSONObject)?.let {
                    try { LoopToday.decode(it) } catch (e: Exception) { null }
                },
                live = (present(o, "live") as? JSONObject)?.let {
                    try { LoopLive.decode(it) } catch (e: Exception) { null }
                },
                changes = changes(present(o, "changes")),
                moved = loopText(o, "moved"),
                pace = loopList(o, "pace", LoopPace.Companion::decode),
            )
        }

        /** Reads the non-blank text moves of a JSON object; anything else yields none. */
        private fun changes(raw: Any?): Map<LoopScoreName, String> {
            val o = raw as? JSONObject ?: return emptyMap()
            val out = HashMap<LoopScoreName, String>()
            val keys = o.keys()
            while (keys.hasNext()) {
                val raw = keys.next()
                val name = LoopScoreName.of(raw)
                // Only JSON strings count, so a number or boolean move is skipped. The text is
                // stored trimmed.
                val text = (o.opt(raw) as? String)?.trim()
                // Unknown names and blank moves are skipped.
                if (name != LoopScoreName.Unknown && !text.isNullOrEmpty()) out[name] = text
            }
            return out
        }
    }
}
