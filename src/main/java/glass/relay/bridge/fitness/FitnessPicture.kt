package glass.relay.bridge.fitness

import kotlin.math.max
import kotlin.math.roundToInt

/** Downscale math for uploaded pictures. */
object FitnessPicture {
  /** Long-side cap for a meal photo. */
  const val MEAL_LONG_SIDE: Int = 1280

  /** Long-side cap for a scan photo. */
  const val SCAN_LONG_SIDE: Int = 1600

  /** JPEG quality for both paths. */
  const val QUALITY: Int = 80

  /**
   * What a picture of `width` x `height` becomes with its longest edge capped at
   * `longSide` — the ratio kept, never upscaled.
   */
  fun size(width: Int, height: Int, longSide: Int): Pair<Int, Int> {
    val longest = max(width, height)
    // A zero or negative long side returns the size unchanged, which keeps the division below from
    // dividing by zero.
    if (longest <= longSide || longest <= 0) return width to height
    val factor = longSide.toDouble() / longest
    // With 4000 x 3000 capped at 1280, the factor is 0.32, giving 1280 x 960. The floor of 1 keeps
    // a very thin side from rounding to zero.
    return max(1, (width * factor).roundToInt()) to max(1, (height * factor).roundToInt())
  }
}
