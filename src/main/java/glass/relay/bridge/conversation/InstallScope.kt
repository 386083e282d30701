package glass.relay.bridge.conversation

/**
 * The install-confirmation screen's scope block — the scope shown to the wearer, the grants this
 * install exercises, and the requester's reason. Kept as plain display strings.
 */
data class InstallScope(
    val scope: String,
    val grants: String,
    val reason: String,
    /** Whether this is a first install. */
    val isNew: Boolean,
    /** Whether the scope changed. */
    val changed: Boolean,
)
