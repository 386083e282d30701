package glass.relay.bridge.diagnostics

/**
 * Decides from the free-space figure whether the phone counts as full and
 * whether that should be reported now.
 */
object PhoneFull {

    /** Free space under this many bytes (one gigabyte) counts as full. */
    const val UNDER_BYTES: Long = 1L shl 30

    const val TOLD_KEY = "phone.full.told"

    /**
     * [tellNow]: report the full state now; [told]: whether it counts as reported.
     * An unknown or non-positive free-space value leaves [told] as it was.
     */
    data class Look(val tellNow: Boolean, val told: Boolean)

    fun isFull(freeBytes: Long?): Boolean =
        freeBytes != null && freeBytes > 0 && freeBytes < UNDER_BYTES

    /**
     * With 500 MB free and told false, it reports and sets told. A repeat call stays quiet. Going
     * back above 1 GiB clears told, so the next drop reports again.
     */
    fun look(freeBytes: Long?, told: Boolean): Look {
        val lookupSucceeded = freeBytes != null && freeBytes > 0
        if (!lookupSucceeded) return Look(tellNow = false, told = told)
        if (!isFull(freeBytes)) return Look(tellNow = false, told = false)
        if (told) return Look(tellNow = false, told = true)
        return Look(tellNow = true, told = true)
    }
}
