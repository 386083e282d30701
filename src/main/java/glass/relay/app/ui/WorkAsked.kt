package glass.relay.app.ui

/**
 * What the face asked — the proposal text plus a sequence that distinguishes a *repeat* ask
 * for the same proposal from the one already shown.
 */
internal data class WorkAsked(
    val proposal: String,
    val seq: Int,
)
