package glass.relay.bridge.steer

/** State of the glasses app that goes along with a steer request. */
data class SteerScene(
    /** Whether the glasses are the front app. */
    val front: Boolean,
    val locked: Boolean = false,
    val setup: Boolean = false,
    val interrupt: String? = null,
    val top: String? = null,
    val stopped: Boolean = false,
    /** When something last touched an open place; null means never. */
    val touchedAtMs: Long? = null,
    val nowMs: Long = 0L,
) {
    /** Whether the last touch was less than 1.5s before [nowMs]. */
    val touchedJustNow: Boolean
        get() = touchedAtMs != null && nowMs - touchedAtMs < 1500L
}
