package glass.relay.bridge.day

/**
 * which actions the viewer offers: save, ask, delete.
 */
data class ViewerActs(
    val save: Boolean,
    val ask: Boolean,
    val delete: Boolean,
)
