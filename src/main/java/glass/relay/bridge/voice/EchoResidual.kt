package glass.relay.bridge.voice

/**
 * A measured residual and its floor, which is null when none was measured.
 */
data class EchoResidual(
    val residual: Float,
    val floor: Float?,
)
