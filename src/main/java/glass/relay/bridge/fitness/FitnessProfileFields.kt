package glass.relay.bridge.fitness

import java.util.Calendar
import java.util.Locale

// The profile editor in the shape a screen can hold, and reading it into the values the
// draft keeps. Plain strings rather than Double? so the fields can hold whatever is typed;
// read() drops anything that does not parse or is out of range.
//
// `written` is the other direction — from the values in a draft to the text shown in the
// fields, formatted for the draft's units and the given locale.
data class FitnessProfileFields(
    val year: String = "",
    val heightCm: String = "",
    val feet: String = "",
    val inches: String = "",
    val weight: String = "",
    val goal: String = "",
) {
    // Imperial height is entered as feet/inches, metric as cm; the box read follows Units.
    fun read(draft: FitnessProfileDraft, thisYear: Int = Calendar.getInstance().get(Calendar.YEAR)): FitnessProfileDraft {
        val f = FitnessFormat(draft.units)
        // A year outside birthYears(thisYear) is dropped; passing thisYear pins that range.
        val y = year.trim().toIntOrNull()?.takeIf { it in FitnessProfileDraft.birthYears(thisYear) }
        val h = if (draft.units == FitnessUnits.Imperial) {
            // A blank or unparsable box counts as 0, so feet "5" with inches blank reads as 5 ft 0
            // in.
            val ft = feet.toIntOrNull() ?: 0
            val inch = inches.toIntOrNull() ?: 0
            // All blank is no height.
            if (ft <= 0 && inch <= 0) null else FitnessFormat.cm(ft, inch)
        } else FitnessFormat.parse(heightCm)?.takeIf { it > 0 }
        val w = FitnessFormat.parse(weight)?.takeIf { it > 0 }?.let { f.kg(it) }
        val g = FitnessFormat.parse(goal)?.takeIf { it > 0 }?.let { f.kg(it) }
        // Every value is replaced, so a box that fails to read clears the draft's value instead of
        // keeping the old one.
        return draft.copy(birthYear = y, heightCm = h, weightKg = w, goalKg = g)
    }

    companion object {
        fun written(
            draft: FitnessProfileDraft,
            previous: FitnessProfileFields = FitnessProfileFields(),
            locale: Locale = Locale.getDefault(),
        ): FitnessProfileFields {
            val f = FitnessFormat(draft.units, locale)
            // Year, weight and goal are always rewritten, blank when null; the height boxes carry
            // over from previous.
            val next = previous.copy(
                year = draft.birthYear?.toString() ?: "",
                weight = draft.weightKg?.let { f.field(f.displayed(it)) } ?: "",
                goal = draft.goalKg?.let { f.field(f.displayed(it)) } ?: "",
            )
            return when (val h = draft.heightCm) {
                // No height keeps whatever the height boxes already held.
                null -> next
                else -> {
                    // The cm box shows whole centimetres, e.g. 180.6 becomes "181".
                    val (feet, inches) = FitnessFormat.feetAndInches(h)
                    // Both the cm box and the feet/inches boxes are filled from the same height.
                    next.copy(
                        heightCm = Math.round(h).toString(),
                        feet = feet.toString(),
                        inches = inches.toString(),
                    )
                }
            }
        }
    }
}
