package glass.relay.bridge.voice

import kotlin.math.log10
import kotlin.math.max
import kotlin.math.pow

/**
 * The residual percentile and active-power criterion.
 */
object EchoRule {
    const val RATE = 16000
    const val MIN_FLOOR_BLOCKS = 10
    const val FLOOR_PERCENTILE = 0.2

    const val ACTIVE_DBFS = -50.0
    /** [ACTIVE_DBFS] as linear mean power. */
    val ACTIVE_LINEAR_POWER: Float = 10.0.pow(-5.0).toFloat()

    /**
     * Power is clamped at 1e-12, so silence reads -120 dBFS and not negative infinity.
     */
    fun dbfs(power: Double) = 10 * log10(max(power, 1e-12))
}
