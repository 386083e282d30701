package glass.relay.bridge.fitness

import kotlin.math.abs

/** Which weekly-rate option a profile's `paceKgWeek` maps to. */
enum class FitnessPace(val kgWeek: Double) {
  Slower(0.25),
  Normal(0.5),
  Faster(0.75);

  companion object {
    /**
     * Snap a stored rate to the option it is closest to; a missing or non-positive
     * rate reads as the default.
     */
    fun nearest(kgWeek: Double?): FitnessPace {
      if (kgWeek == null || kgWeek <= 0.0) return Normal
      // On a tie the earlier entry wins: 0.375 is 0.125 from both Slower and Normal and snaps to
      // Slower.
      return entries.minByOrNull { abs(it.kgWeek - kgWeek) } ?: Normal
    }
  }
}
