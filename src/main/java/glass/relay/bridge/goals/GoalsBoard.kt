package glass.relay.bridge.goals

import glass.relay.bridge.link.RelaydLink

/**
 * Everything the goals board renders: the loop's phase, the scores, and the
 * per-goal standing with the growth state's goal attached where the id matches.
 */
data class GoalsBoard(
    val loopPhase: LoopPhase,
    val scores: LoopScores?,
    val standings: List<GoalStanding>,
    /** The loop's latest review, when the loop is ready. */
    val review: LoopReview? = null,
) {
    val shape: Shape
        get() = when {
            // Content wins over phase: home goals alone can fill the standings in any phase, so
            // they still render.
            scores != null || standings.isNotEmpty() || review != null -> Shape.Board
            loopPhase == LoopPhase.Ready -> Shape.Board
            loopPhase == LoopPhase.Waiting -> Shape.Waiting
            else -> Shape.Empty(loopPhase)
        }

    /** The loop row shows for the ready, off and failed phases. */
    val showsLoopRow: Boolean
        get() = loopPhase == LoopPhase.Ready ||
            loopPhase == LoopPhase.Off ||
            loopPhase == LoopPhase.Failed

    val loopRowOff: Boolean get() = loopPhase == LoopPhase.Off

    /** What the screen renders. */
    sealed class Shape {
        /** Scores and/or standing, or a ready loop. */
        data object Board : Shape()

        /** The loop is waiting and there is nothing to show yet. */
        data object Waiting : Shape()

        /** Nothing to show, in the given phase. */
        data class Empty(val phase: LoopPhase) : Shape()
    }

    companion object {
        /** Joins a loop read to a growth read. Either may be absent. */
        fun of(loop: LoopState?, growth: GrowthState?, link: RelaydLink.State): GoalsBoard {
            val phase = LoopPhase.of(loop, link)
            // Scores and review are kept only when ready, so outside Ready the standings come from
            // home goals alone.
            val scores = if (phase == LoopPhase.Ready) loop?.scores else null
            return GoalsBoard(
                loopPhase = phase,
                scores = scores,
                standings = standings(scores = scores, growth = growth.takeIf { it?.available == true }),
                review = if (phase == LoopPhase.Ready) loop?.latestReview else null,
            )
        }

        /** Ranked bottlenecks grouped by goal, then home goals not yet listed. */
        fun standings(scores: LoopScores?, growth: GrowthState?): List<GoalStanding> {
            data class Group(
                val key: String,
                val goalID: String?,
                val words: String?,
                val items: MutableList<LoopBottleneck>,
            )

            val groups = mutableListOf<Group>()
            for (row in scores?.ranked.orEmpty()) {
                /**
                 * The id: and words: prefixes keep a goal id from merging with identical free
                 * words; rows with neither share one "none" group.
                 */
                val key = row.goalID?.let { "id:$it" } ?: row.goal?.let { "words:$it" } ?: "none"
                val i = groups.indexOfFirst { it.key == key }
                /**
                 * Groups keep the order in which each key first appears in the ranked list.
                 */
                if (i >= 0) groups[i].items += row else groups += Group(key, row.goalID, row.goal, mutableListOf(row))
            }
            val standings = groups.map { g ->
                GoalStanding(
                    goalID = g.goalID,
                    goal = g.goalID?.let { growth?.goal(it) },
                    words = g.words,
                    bottlenecks = g.items.toList(),
                )
            }.toMutableList()
            // Only bound ids count, so a home goal already ranked is not listed twice; word-only
            // groups never hide one.
            val seen = standings.mapNotNull { it.goalID }.toSet()
            for (goal in growth?.homeGoals.orEmpty()) {
                if (goal.id !in seen) standings += GoalStanding(goal.id, goal, null, emptyList())
            }
            return standings
        }
    }
}
