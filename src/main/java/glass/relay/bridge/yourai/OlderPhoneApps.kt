package glass.relay.bridge.yourai

/**
 * The phones that carry no install identity, kept as their own card rather than as rows.
 * We know how many are attached, when one was last here, and whether they are cut off, but
 * nothing more: there's no name, model, or OS to show, and no way to point a disconnect or
 * an allow at one of them (only `install` carries that).
 *
 * [connected] is a count rather than a flag because the pool is anonymous.
 */
data class OlderPhoneApps(
    val connected: Int = 0,
    /** Epoch ms one of these was last here; 0 if none of these has been here. */
    val lastSeenMs: Long = 0L,
    /** Set when the user has cut off identity-less phones. */
    val refused: Boolean = false,
) {
    /** True when there is anything to show. */
    fun isKnown(): Boolean = connected > 0 || lastSeenMs > 0 || refused
}
