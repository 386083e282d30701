package glass.relay.bridge.jobs

/**
 * A link counts as only mentioned unless delivered is set explicitly.
 */
data class DoneLink(
    val url: String,
    val label: String,
    val delivered: Boolean = false,      // ⟵ true = delivered, false = only mentioned
)
