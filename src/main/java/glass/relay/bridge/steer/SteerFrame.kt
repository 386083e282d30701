package glass.relay.bridge.steer

/** Wire vocabulary and version for the steering feature. */
object SteerFrame {
    /** Feature name. */
    const val FEATURE = "steer"

    // Asks; each result is tagged with the ask plus ".result".
    const val SCREEN = "steer.screen"
    const val GO = "steer.go"
    const val POINT = "steer.point"
    const val TAP = "steer.tap"

    // Results.
    const val SCREEN_RESULT = "steer.screen.result"
    const val GO_RESULT = "steer.go.result"
    const val POINT_RESULT = "steer.point.result"
    const val TAP_RESULT = "steer.tap.result"

    const val STOPPED = "steer.stopped"

    // The one version this relay speaks.
    const val VERSION: Int = 1

    val ASKS = setOf(SCREEN, GO, POINT, TAP)
    /**
     * Appends the suffix without checking the name: resultOf(GO) equals GO_RESULT, and an ask
     * outside ASKS gets a suffix too.
     */
    fun resultOf(ask: String) = ask + ".result"
}
