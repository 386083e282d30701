/*
 * Maps each fitness aim, macro and fixed label onto an Android string resource and reads it
 * through the given Resources. Shown and spoken aims use separate resources. The about and aboutOf
 * phrasings pass their values into the resource's format placeholders in argument order.
 */
package glass.relay.app.ui

import android.content.res.Resources
import glass.relay.app.R
import glass.relay.bridge.fitness.FitnessMacro
import glass.relay.bridge.meet.MeetFitnessAim
import glass.relay.bridge.meet.MeetFitnessWords

/** Fitness wording read from the app's string resources. */
class MeetFitnessWordsRes(
    private val res: Resources,
) : MeetFitnessWords {
    /**
     * As a when expression this must cover every MeetFitnessAim, so a new aim won't compile until
     * it is given a resource here.
     */
    override fun aim(aim: MeetFitnessAim): String =
        res.getString(
            when (aim) {
                MeetFitnessAim.LOSE -> R.string.meet_fitness_lose
                MeetFitnessAim.KEEP -> R.string.meet_fitness_keep
                MeetFitnessAim.GAIN -> R.string.meet_fitness_gain
            },
        )

    /**
     * Uses separate strings for speech, chosen per aim in the same way as aim.
     */
    override fun aimSpoken(aim: MeetFitnessAim): String =
        res.getString(
            when (aim) {
                MeetFitnessAim.LOSE -> R.string.meet_fitness_lose_spoken
                MeetFitnessAim.KEEP -> R.string.meet_fitness_keep_spoken
                MeetFitnessAim.GAIN -> R.string.meet_fitness_gain_spoken
            },
        )

    override fun macro(macro: FitnessMacro): String =
        res.getString(
            when (macro) {
                FitnessMacro.Kcal -> R.string.meet_fitness_calories
                FitnessMacro.Protein -> R.string.meet_fitness_protein
                FitnessMacro.Carbs -> R.string.meet_fitness_carbs
                FitnessMacro.Fat -> R.string.meet_fitness_fat
            },
        )

    /**
     * word, eaten and unit fill the format arguments in that order; aboutOf places target between
     * eaten and unit.
     */
    override fun about(
        word: String,
        eaten: String,
        unit: String,
    ): String = res.getString(R.string.meet_fitness_about, word, eaten, unit)

    override fun aboutOf(
        word: String,
        eaten: String,
        target: String,
        unit: String,
    ): String = res.getString(R.string.meet_fitness_about_of, word, eaten, target, unit)

    override fun glassesHint(phrase: String): String = res.getString(R.string.meet_fitness_glasses_hint, phrase)

    /**
     * These getters read the resource again on each access; nothing is cached.
     */
    override val counting: String get() = res.getString(R.string.meet_fitness_counting)
    override val targetsTitle: String get() = res.getString(R.string.meet_fitness_targets_title)
    override val aimTitle: String get() = res.getString(R.string.meet_fitness_aim_title)
    override val glasses: String get() = res.getString(R.string.meet_fitness_glasses)
    override val camera: String get() = res.getString(R.string.meet_fitness_camera)
    override val photos: String get() = res.getString(R.string.meet_fitness_photos)
}
