package glass.relay.bridge.settings

/**
 * The Advanced section's glasses rows.
 */
object AdvancedGlassesRows {
    /** The software update row is only offered on an OTA build. */
    fun offersSoftwareUpdate(otaBuild: Boolean): Boolean = otaBuild
}
