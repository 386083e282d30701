package glass.relay.bridge.fitness

import java.util.Calendar
import kotlin.math.abs
import kotlin.ranges.IntRange
import org.json.JSONObject

/**
 * One in-progress edit of the fitness profile.
 *
 * [heightCm]/[weightKg]/[goalKg] are always stored on the metric scale
 * regardless of [units]; [units] only chooses which scale the values are
 * shown in — see [profileCommand] and [FitnessFormat].
 */
data class FitnessProfileDraft(
    val sex: FitnessSex? = null,
    val birthYear: Int? = null,
    val heightCm: Double? = null,
    val weightKg: Double? = null,
    val goalKg: Double? = null,
    val activity: FitnessActivityLevel? = null,
    val pace: FitnessPace = FitnessPace.Normal,
    val trainDays: Int? = null,
    val equipment: FitnessEquipment? = null,
    val level: FitnessLevel? = null,
    val units: FitnessUnits,
) {
    /** Whether sex, birth year, a positive height and weight, and an activity level are all set. */
    val isComplete: Boolean
        get() = sex != null && birthYear != null
            && (heightCm ?: 0.0) > 0.0
            && (weightKg ?: 0.0) > 0.0
            && activity != null

    /** The [FitnessVerb.ProfileSet] [FitnessCommand] for everything this draft
     *  carries. Height and goal are sent only when positive; the pace is sent
     *  only together with a goal. */
    fun profileCommand(): FitnessCommand {
        // Each key is added only when its value is present, so unset fields are left out instead
        // of being sent as null; units is always sent.
        val args = JSONObject().put("units", units.wire)
        sex?.let { args.put("sex", it.wire) }
        birthYear?.let { args.put("birth_year", it) }
        // A zero or negative height counts as unset and is omitted, the same test isComplete uses.
        heightCm?.takeIf { it > 0.0 }?.let {
            // Height goes out rounded to one decimal and the goal to two, e.g. 180.34 → 180.3.
            args.put("height_cm", FitnessWire.round(it, 1))
        }
        activity?.let { args.put("activity", it.wire) }
        // A zero or negative goal drops both goal_kg and pace_kg_week, so a pace (Normal by
        // default) is only sent alongside a goal.
        goalKg?.takeIf { it > 0.0 }?.let {
            args.put("goal_kg", FitnessWire.round(it, 2))
            args.put("pace_kg_week", pace.kgWeek)
        }
        trainDays?.let { args.put("train_days", it) }
        equipment?.let { args.put("equipment", it.wire) }
        level?.let { args.put("level", it.wire) }
        return FitnessCommand(FitnessVerb.ProfileSet, args)
    }

    /** The weigh-in [FitnessCommand] for [weightKg], logged unrounded.
     *  `null` when there's no positive weight. */
    fun weightCommand(): FitnessCommand? =
        weightKg?.takeIf { it > 0.0 }?.let { FitnessWire.weightAdd(it) }

    /** The weigh-in to log after saving the profile: [weightKg] only when
     *  there's no recorded latest yet, or it differs from [latestKg] by at
     *  least 0.05 kg — so an unchanged weight isn't logged again. Compared on
     *  the metric values, so the dead-band doesn't depend on [units].
     *  `null` when nothing should be logged. */
    fun weighInAfterSave(latestKg: Double?): FitnessCommand? = weightKg?.let { weight ->
        weightCommand()?.takeIf { latestKg == null || abs(latestKg - weight) >= 0.05 }
    }

    /**
     * of seeds weightKg from latestKg, so weighInAfterSave with that same latestKg returns null
     * until the weight is edited by at least 0.05 kg.
     */
    companion object {
        /** Seeds a draft from the current [profile], the latest recorded
         *  weight [latestKg] and the chosen [units]. */
        fun of(
            profile: FitnessProfile?,
            latestKg: Double?,
            units: FitnessUnits,
        ): FitnessProfileDraft = FitnessProfileDraft(
            sex = FitnessSex.of(profile?.sex),
            birthYear = profile?.birthYear,
            heightCm = profile?.heightCm,
            weightKg = latestKg,
            goalKg = profile?.goalKg,
            activity = FitnessActivityLevel.of(profile?.activity),
            pace = FitnessPace.nearest(profile?.paceKgWeek),
            trainDays = profile?.trainDays,
            equipment = FitnessEquipment.of(profile?.equipment),
            level = FitnessLevel.of(profile?.level),
            units = units,
        )

        /** Selectable birth years — from 110 years before [year] through
         *  13 years before it. */
        fun birthYears(year: Int = Calendar.getInstance().get(Calendar.YEAR)): IntRange =
            (year - 110)..(year - 13)
    }
}
