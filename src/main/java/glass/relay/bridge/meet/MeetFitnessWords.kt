package glass.relay.bridge.meet

import glass.relay.bridge.fitness.FitnessMacro

/**
 * The words on the Fitness panel. Numbers arrive already formatted.
 */
interface MeetFitnessWords {
    /**
     * Numbers reach these functions already formatted, so implementations only place them and
     * never format or round.
     */
    val targetsTitle: String

    /** How much of [word] was eaten, in [unit]. */
    fun about(word: String, eaten: String, unit: String): String

    /** How much of [word] was eaten against [target], in [unit]. */
    fun aboutOf(word: String, eaten: String, target: String, unit: String): String
    val photos: String
    val camera: String
    val glasses: String
    /**
     * The aim's title, set apart from the full [aim] reason and its [aimSpoken] form.
     */
    val aimTitle: String

    /** Shown while the countdown runs. */
    val counting: String

    /** An aim's reason, in full. */
    fun aim(aim: MeetFitnessAim): String

    /** ...and its spoken form. */
    fun aimSpoken(aim: MeetFitnessAim): String

    /** A macro label. */
    fun macro(macro: FitnessMacro): String

    /** The hint for taking the meal photo with the glasses, built around [phrase]. */
    fun glassesHint(phrase: String): String
}
