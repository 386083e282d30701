package glass.relay.bridge.voice

/**
 * Which uplink a fresh voice request uses: the raw BLE link while it is still sending packets,
 * otherwise the hands-free microphone once it is available and the link has been quiet long enough.
 *
 * Without any BLE packet, `msSinceOpen` stands in for the quiet time, so a fresh session waits
 * [OPEN_CALL_AFTER_MS] before hands-free is chosen.
 */
object MicUplinkChoice {
    /** Delay before the hands-free call is tried again. */
    const val RETRY_CALL_AFTER_MS = 5_000

    /** How long the link must have been quiet for hands-free to be chosen. */
    const val OPEN_CALL_AFTER_MS = 1_500

    /** How long after its last packet the raw BLE link is still preferred. */
    const val BLE_STALE_AFTER_MS = 1_500

    /**
     * The uplink for a fresh request, or null when neither can be chosen yet.
     */
    fun of(msSinceOpen: Int, msSinceLastBlePacket: Int?, handsFreeAvailable: Boolean): MicUplink? {
        // A BLE packet within the last BLE_STALE_AFTER_MS keeps the raw uplink.
        if (msSinceLastBlePacket != null && msSinceLastBlePacket < BLE_STALE_AFTER_MS) return MicUplink.Ble
        // The BLE check runs first, so a link still sending packets wins even when hands-free is
        // available.
        if (!handsFreeAvailable) return null
        // Quiet time since the last BLE packet, or since the session opened when none arrived.
        val busyForMs = msSinceLastBlePacket ?: msSinceOpen
        // With no BLE packet, a session open 900 ms gives null and one open 1,500 ms gives
        // HandsFree. A packet 1,600 ms old passes at once.
        if (busyForMs < OPEN_CALL_AFTER_MS) return null
        return MicUplink.HandsFree
    }
}
