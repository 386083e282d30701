package glass.relay.bridge.glasses

/**
 * When the glasses may quietly get looked for again after they slept or went out of range.
 *
 * The interval climbs after repeated failures and holds at the last step; every step is at least two seconds.
 */
object GlassesReconnect {

    /**
     * Index n is the pause after n failures: 0 → 2s, 1 → 5s, and 5 or more holds at 60s.
     */
    val LADDER_MS = longArrayOf(2_000, 5_000, 10_000, 20_000, 30_000, 60_000).toList()

    const val FOREGROUND_ATTEMPTS = 8

    const val BACKGROUND_ATTEMPTS = 3

    /** the pause after [afterFailures] failed attempts, holding at the ladder's last step */
    fun delayMs(afterFailures: Int): Long =
        if (afterFailures <= 0) LADDER_MS.first()
        else LADDER_MS[minOf(afterFailures, LADDER_MS.lastIndex)]

    /** only a remembered link that is actually down is re-found */
    fun shouldTry(link: AIGlassesLink, remembered: Boolean): Boolean =
        remembered && link == AIGlassesLink.Off

    /**
     * Whether going from [from] to [to] loses a working connection.
     */
    fun isDrop(from: AIGlassesLink, to: AIGlassesLink): Boolean =
        from == AIGlassesLink.Connected && (to == AIGlassesLink.Off || to == AIGlassesLink.Looking)

    /** the notice to show when reconnecting in the background after a drop gives up; null otherwise */
    fun giveUpNotice(afterDrop: Boolean, foreground: Boolean, bluetoothOn: Boolean): GiveUpNotice? = when {
        // Nothing is shown in the foreground, or when no drop came before.
        !afterDrop || foreground -> null
        // Bluetooth being off takes precedence over not finding the glasses.
        !bluetoothOn -> GiveUpNotice.BluetoothOff
        else -> GiveUpNotice.NotFound
    }

    enum class GiveUpNotice { BluetoothOff, NotFound }

    /**
     * In the foreground, failure counts 0 to 7 may retry; in the background, only 0 to 2.
     */
    fun mayTry(failures: Int, foreground: Boolean): Boolean =
        failures < if (foreground) FOREGROUND_ATTEMPTS else BACKGROUND_ATTEMPTS
}
