package glass.relay.bridge.diagnostics

/** The bounds a record crossing the wire is checked against. */
object AppEventLimits {
    /**
     * 256 KiB.
     */
    const val MAX_BATCH_BYTES: Int = 262144
    const val MAX_EVENTS: Int = 200
    const val MAX_EVENT_BYTES: Int = 2048

    /** The base field ceiling. A `crash` or `hang` frame may carry [MAX_FIELDS_WIDE] instead. */
    const val MAX_FIELDS: Int = 12

    /** The field ceiling for `crash` and `hang` records. */
    const val MAX_FIELDS_WIDE: Int = 24
    const val MAX_IDENTIFIER: Int = 48
    const val MAX_DIGIT_RUN: Int = 5

    const val ENVELOPE_MAX_DIGITS_IN_A_ROW: Int = 6

    const val DIGIT_RUN_SEPARATORS: String = "._-"

    /**
     * 2^53 − 1 is the largest integer a double holds exactly. AppEventJson prints whole numbers up
     * to it without a fraction.
     */
    const val MAX_SAFE_INTEGER: Long = 9_007_199_254_740_991L
    /**
     * Equals Int.MAX_VALUE.
     */
    const val MAX_SEQ: Long = 2_147_483_647L
    const val MAX_ABS_NUMBER: Double = 1.0e12
    const val MIN_AT: Long = 1_767_225_600_000L

    /** The ahead-skew window: 24 hours. */
    const val MAX_AT_AHEAD_MS: Long = 86_400_000L
    /**
     * 1000 times the 24-hour window.
     */
    const val MAX_MS: Long = 86_400_000_000L
}
