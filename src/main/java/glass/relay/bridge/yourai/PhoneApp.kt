package glass.relay.bridge.yourai

/**
 * One installed copy of the app that has one of these glasses in view — the unit of the
 * "Phone apps" list.
 *
 * [install] identifies the copy; everything else is as reliable as what the phone said.
 */
data class PhoneApp(
    val install: String,
    /** A remembered name for this app, or ''. */
    val name: String = "",
    /** Raw model identifier (iPhones report 'iPhone16,1'), or ''. */
    val model: String = "",
    val os: String = "",
    /** The build, or ''. */
    val build: String = "",
    /** How many live sockets this copy has: 0 when gone. */
    val connected: Int = 0,
    /** Epoch ms this install was last here; 0 if it has never been here. */
    val lastSeenMs: Long = 0L,
    /** True when the user has cut off this phone. */
    val refused: Boolean = false,
)
