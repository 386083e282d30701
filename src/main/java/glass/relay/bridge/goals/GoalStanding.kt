package glass.relay.bridge.goals

import java.util.Locale

/**
 * One entry in the per-goal standing: a goal with its bottlenecks, or a home
 * goal with none. `goal` is the growth state's goal joined by id, or null when
 * there is none.
 */
data class GoalStanding(
    val goalID: String?,
    val goal: GrowthGoal?,
    val words: String?,
    val bottlenecks: List<LoopBottleneck>,
) {
    /** Stable identity: the goal id when it binds, else the free words. */
    val id: String
        get() = goalID ?: words?.let { "words:$it" } ?: "none"

    /** The goal's own text when bound, else the free words. */
    val title: String get() = goal?.text ?: words ?: "—"

    /** The bound goal's value for the locale, if any. */
    fun value(locale: Locale = Locale.getDefault()): String? = goal?.value(locale)

    /** Whether the standing is bound to a goal. */
    val opens: Boolean get() = goal != null
}
