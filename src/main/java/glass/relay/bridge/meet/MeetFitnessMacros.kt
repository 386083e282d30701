package glass.relay.bridge.meet

import glass.relay.bridge.fitness.FitnessMacro
import org.json.JSONObject

/// The macro targets and the aim the user chose.
data class MeetFitnessMacros(
    /// The aim, `null` on an unknown wire word, so no aim is shown when it is not known.
    val aim: MeetFitnessAim?,

    /// The calorie target in whole kcal. The only number that is always present; a target
    /// is not a target without it.
    val kcal: Int,

    /// The grams; missing ones are left off the screen, not faked.
    val protein: Int?,
    val carbs: Int?,
    val fat: Int?,
) {
    /// The amount one macro carries, missing when the bar does not carry it.
    fun value(macro: FitnessMacro): Int? = when (macro) {
        FitnessMacro.Kcal -> kcal
        FitnessMacro.Protein -> protein
        FitnessMacro.Carbs -> carbs
        FitnessMacro.Fat -> fat
    }

    companion object {
        fun decode(raw: Any?): MeetFitnessMacros? {
            val o = raw as? JSONObject ?: return null
            // A missing, unreadable or zero kcal drops the whole target, since kcal is its one
            // required number; 1799.6 becomes 1800.
            val kcal = o.opt("kcal").fitnessWhole()?.takeIf { it > 0 } ?: return null
            // An unknown aim only blanks the aim; the target itself still stands.
            return MeetFitnessMacros(
                aim = MeetFitnessAim.of(o.opt("aim") as? String),
                kcal = kcal,
                protein = o.opt("protein_g").fitnessWhole(),
                carbs = o.opt("carbs_g").fitnessWhole(),
                fat = o.opt("fat_g").fitnessWhole(),
            )
        }
    }
}
