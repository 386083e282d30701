package glass.relay.bridge.goals

/** A badge earned on this goal. */
sealed class LoopBadge {
    /** Streak of consecutive check-in days. */
    data class CheckInStreak(val days: Int) : LoopBadge()

    /** Streak of consecutive courage days. */
    data class CourageStreak(val days: Int) : LoopBadge()

    /** The scores that reached a personal best. */
    data class PersonalBest(val names: List<LoopScoreName>) : LoopBadge()
}
