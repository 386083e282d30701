package glass.relay.app.ui

import glass.relay.bridge.goals.GrowthGoal
import glass.relay.bridge.goals.GrowthJournalRow

/** Page. */
sealed interface GrowthPage {

    /**
     * A data object gives the single-instance page a readable toString.
     */
    data object Listen : GrowthPage

    data object Journal : GrowthPage

    /** Entry view for one journal row. */
    data class Entry(val row: GrowthJournalRow) : GrowthPage

    data object Past : GrowthPage

    data object Habits : GrowthPage

    /**
     * Both ids may be null. stepID defaults to null, so a track can be opened without a step.
     */
    data class Practice(val trackID: String?, val stepID: String? = null) : GrowthPage

    /** Step view for one track step. */
    data class Step(val trackID: String, val stepID: String) : GrowthPage

    /** Subject view for one track. */
    data class Subject(val trackID: String) : GrowthPage

    /** Curiosity view for one id. */
    data class Curiosity(val id: String) : GrowthPage

    /** Goal view for one goal id, optionally with the [opened] goal. */
    data class Goal(val id: String, val opened: GrowthGoal? = null) : GrowthPage

}
