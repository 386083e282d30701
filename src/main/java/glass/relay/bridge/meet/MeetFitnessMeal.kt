package glass.relay.bridge.meet

import glass.relay.bridge.fitness.FitnessMacro
import org.json.JSONObject

/// A meal and the macros it carries.
data class MeetFitnessMeal(
    /// The dish photo, missing when no photo was kept.
    val photo: String? = null,

    /// The dish name, missing when there is no dish name.
    val name: String?,

    /// The whole-kilocalorie count.
    val kcal: Int?,

    /// The grams; missing ones stay off the screen.
    val protein: Int? = null,
    val carbs: Int? = null,
    val fat: Int? = null,
) {
    /// The amount one macro carries, missing when the dish does not carry it.
    fun value(macro: FitnessMacro): Int? = when (macro) {
        FitnessMacro.Kcal -> kcal
        FitnessMacro.Protein -> protein
        FitnessMacro.Carbs -> carbs
        FitnessMacro.Fat -> fat
    }

    companion object {
        fun decode(raw: Any?): MeetFitnessMeal? {
            val o = raw as? JSONObject ?: return null
            // A blank name counts as missing, so whitespace alone cannot keep a meal.
            val name = (o.opt("name") as? String).fitnessClean()
            // Unlike the target, zero kcal is kept here.
            val kcal = o.opt("kcal").fitnessWhole()
            // A meal needs a name or a kcal count; one with only a photo or grams is dropped.
            if (name == null && kcal == null) return null
            return MeetFitnessMeal(
                photo = (o.opt("photo") as? String).fitnessClean(),
                name = name,
                kcal = kcal,
                protein = o.opt("protein_g").fitnessWhole(),
                carbs = o.opt("carbs_g").fitnessWhole(),
                fat = o.opt("fat_g").fitnessWhole(),
            )
        }
    }
}
