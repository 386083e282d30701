package glass.relay.bridge.fitness

import kotlin.math.abs

/**
 * Where the body sits between where the plan started and where it's headed, and the distance left.
 */
object FitnessGoal {

    /**
     * How far the plan has carried us, 0–1.
     *
     * The share of the weight to shed that is gone: 0 sitting where it started, 1 at the goal.
     * `null` when a weight is missing, the goal isn't positive, the start already is the goal,
     * or the latest weight hasn't moved from the start.
     */
    fun fraction(startKg: Double?, latestKg: Double?, goalKg: Double?): Double? {
        if (startKg == null || latestKg == null || goalKg == null || goalKg <= 0) return null
        // Signed, so a goal above the start works too: start 60, goal 65, latest 62 gives -2 / -5
        // = 0.4.
        val toLose = startKg - goalKg
        if (abs(toLose) < 0.1) return null // starting weight is the goal
        // Moving away from the goal gives a negative share, clamped to 0; passing the goal clamps
        // to 1.
        if (abs(startKg - latestKg) < 0.05) return null // no change since the start
        // Adding 0.0 turns a -0.0 into 0.0
        return ((startKg - latestKg) / toLose).coerceIn(0.0, 1.0) + 0.0
    }

    /**
     * Where the body stands against where it's headed.
     *
     * [Left], the signed distance to the goal, negative when below it. [Reached], within a tenth of
     * a kg of the goal. `null` when a weight is missing or the goal isn't positive.
     */
    fun toGo(latestKg: Double?, goalKg: Double?, format: FitnessFormat): ToGo? {
        if (latestKg == null || goalKg == null || goalKg <= 0) return null
        val delta = latestKg - goalKg
        // A tenth either way counts as there: 70.05 against a goal of 70 is Reached.
        if (abs(delta) < 0.1) return ToGo.Reached
        return ToGo.Left(format.change(delta))
    }

    /**
     * What's left between the body and the goal line.
     *
     * [Left] carries the formatted change still to go.
     */
    sealed class ToGo {
        data class Left(val amount: String) : ToGo()
        data object Reached : ToGo()
    }
}
