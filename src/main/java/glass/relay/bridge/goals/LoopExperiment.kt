package glass.relay.bridge.goals

import org.json.JSONArray
import org.json.JSONObject
import java.util.Locale

/**
 * One proposed or running experiment: what would change, why, the number it would be judged on,
 * and its baseline.
 *
 * [decisions] is the one place that says which [LoopExperimentDecision]s make sense for the
 * state a card is in:
 *
 *  - [LoopExperimentState.Proposed] -> [LoopExperimentDecision.Start] / [LoopExperimentDecision.Dismiss].
 *  - [LoopExperimentState.Running] -> [LoopExperimentDecision.Keep] / [LoopExperimentDecision.Revert].
 *  - every other state -> nothing.
 *
 * [isBoldBet] only reads `kind == "explore"`.
 */
data class LoopExperiment(
    val id: String,
    val kind: String,
    /** The words for the card. Falls back to [change] when absent on the wire. */
    val title: String,
    val change: String?,
    val why: String?,
    val metric: String?,
    /** The baseline, nullable rather than zeroed: an omitted one is *no baseline*. */
    val baseline: LoopAmount?,
    val source: String?,
    val state: LoopExperimentState,
    /** The day it is to be judged, as read. */
    val judgeDate: String?,
    val verdict: LoopVerdict?,
) {
    /** Which decisions a card in this state can offer. */
    val decisions: List<LoopExperimentDecision>
        get() = when (state) {
            LoopExperimentState.Proposed -> listOf(LoopExperimentDecision.Dismiss, LoopExperimentDecision.Start)
            LoopExperimentState.Running -> listOf(LoopExperimentDecision.Revert, LoopExperimentDecision.Keep)
            else -> emptyList()
        }

    /** Exploratory work. */
    val isBoldBet: Boolean get() = kind == "explore"

    /** The preformatted judge date — see [LoopFormat]. */
    fun judged(locale: Locale = Locale.getDefault()): String? = LoopFormat.day(judgeDate, locale)

    companion object {
        fun decode(o: JSONObject): LoopExperiment {
            val change = o.loopText("change")
            // With neither "title" nor "change" this throws, and read counts the record as unread.
            val fallbackTitle = o.loopText("title") ?: change
            if (fallbackTitle == null) {
                throw IllegalArgumentException("an experiment with no words")
            }
            return LoopExperiment(
                id = o.loopID("id"),
                kind = o.loopWordOf("kind") { it } ?: "unknown",
                title = fallbackTitle,
                change = change,
                why = o.loopText("why"),
                metric = o.loopText("metric"),
                baseline = baseline(o),
                source = o.loopWordOf("source") { it },
                state = o.loopWordOf("state", LoopExperimentState::of) ?: LoopExperimentState.Unknown,
                judgeDate = o.loopText("judge_date"),
                verdict = o.loopWordOf("verdict", LoopVerdict::of),
            )
        }

        /** Read the baseline in either shape it can arrive in.
         *
         * It can arrive as the same prefixed object [LoopAmount.read] takes directly, or as one
         * piece of JSON packed into a string, which is wrapped in an object and routed through
         * the same reader. A string this cannot read is simply no baseline. */
        private fun baseline(o: JSONObject): LoopAmount? {
            try {
                // A null result or any throw from the object shape falls through to the string
                // shape below.
                LoopAmount.read(o, "baseline")?.let { return it }
            } catch (_: Throwable) {
                // Fall through to the serialized shape.
            }
            // Only a non-blank string gets this far. Any other non-object value, or an absent one,
            // is no baseline.
            val raw = (o.opt("baseline") as? String)?.trim()?.takeIf { it.isNotEmpty() } ?: return null
            return try {
                // LoopAmount.read takes an object and a key, so the parsed string is placed under
                // "b". A string holding anything but a JSON object throws here and gives null.
                val wrapper = JSONObject().put("b", JSONObject(raw))
                LoopAmount.read(wrapper, "b")
            } catch (_: Throwable) {
                null
            }
        }

        /** Empty when the value is absent or not an array; per-record failures are counted. */
        internal fun read(v: Any?): Pair<List<LoopExperiment>, Int> {
            // A non-object element and a record whose decode throws both count as unread. Example:
            // [good object, 3, object with no words] gives one experiment and 2 unread.
            val arr = v as? JSONArray ?: return emptyList<LoopExperiment>() to 0
            val each = (0 until arr.length()).map { i ->
                (arr.opt(i) as? JSONObject)?.let { runCatching { decode(it) }.getOrNull() }
            }
            return each.filterNotNull() to each.count { it == null }
        }
    }
}

/**
 * Keeps the order of experimentCards and is empty while the feature is unavailable or disabled.
 */
val LoopState.runningExperiments: List<LoopExperiment>
    get() = shownExperiments(LoopExperimentState.Running)

val LoopState.proposedExperiments: List<LoopExperiment>
    get() = shownExperiments(LoopExperimentState.Proposed)

/// Cards in the given state, or none while the feature is unavailable or disabled.
private fun LoopState.shownExperiments(state: LoopExperimentState): List<LoopExperiment> =
    if (!available || !enabled) emptyList() else experimentCards.filter { it.state == state }

/// True only while the feature is available and enabled and there are unread experiments.
val LoopState.hasUnreadExperiments: Boolean
    get() = available && enabled && unreadExperiments > 0
