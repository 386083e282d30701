package glass.relay.bridge.diagnostics

/** Сколько значение должно продержаться, прежде чем [ViewTrail] его запишет. */
object ViewTrails {
    /**
     * A value shown for less than this is recorded only by flush.
     */
    const val HOLD_MS: Long = 250L
}
