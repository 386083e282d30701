/*
 * Turns a retry attempt into a delay in milliseconds: it doubles baseMs once per attempt until
 * maxMs is reached, caps the result, then scales it down by the jitter fraction according to roll.
 */
package glass.relay.bridge.link

import kotlin.math.max
import kotlin.math.min

/**
 * Exponential backoff with jitter.
 */
fun backoffMs(
    attempt: Int,
    options: BackoffOptions = BackoffOptions(),
    roll: Double = 0.0,
): Long {
    val jitter = min(1.0, max(0.0, options.jitter))
    val r = min(1.0, max(0.0, roll))
    var exp = options.baseMs.toDouble()
    repeat(max(0, attempt)) {
        if (exp >= options.maxMs) return@repeat
        exp *= 2
    }
    val capped = min(options.maxMs.toDouble(), exp)
    // With the defaults, attempt 2 gives 2000, and roll 0 yields 2000 × 0.5 = 1000.
    return Math.round(capped * (1 - jitter + jitter * r))
}
