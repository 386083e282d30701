package glass.relay.bridge.goals

/** The check-in being filled in: outcome, energy, blocker, sleep and the two
 * pulled/avoided lines. */
data class LoopCheckInDraft(
    val outcome: LoopOutcome? = null,
    val energy: Int? = null,
    val blocker: String = "",
    val sleep: LoopSleepPick = LoopSleepPick(),
    val pulled: String = "",
    val avoided: String = "",
) {
    /** Picks an energy value on the scale; picking the set value again clears
     * it. A value off the scale changes nothing. */
    fun tapEnergy(value: Int): LoopCheckInDraft =
        if (value !in LoopWire.ENERGY_SCALE) this
        else copy(energy = if (energy == value) null else value)

    /** The check-in for this ask, or null while no outcome is picked. */
    fun command(ask: LoopCheckInAsk): LoopCommand? {
        val what = outcome ?: return null
        // Sleep is sent as its total, and the date comes from the ask, which may not be today.
        return LoopWire.checkIn(what, energy, blocker, sleep.total, ask.date)
    }

    /** The check-in followed by the pulled and avoided lines, leaving out any
     * command already in [landed]. Empty while there is no check-in. */
    fun commands(ask: LoopCheckInAsk, landed: List<LoopCommand> = emptyList()): List<LoopCommand> {
        // With no check-in nothing is sent, so pulled and avoided lines never go out alone.
        val checkIn = command(ask) ?: return emptyList()
        // Commands equal to one in landed are dropped, so a repeated call skips them.
        return listOfNotNull(
            checkIn,
            LoopWire.pulled(ask.date, pulled),
            LoopWire.pulled(ask.date, avoided, true),
        ).filter { it !in landed }
    }
}
