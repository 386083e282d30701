package glass.relay.bridge.life

// StoreWritten.kt — the result of writing an app: its id, name, notes, requested
// permissions, and the failure reason, if any.

data class StoreWritten(
    val appID: String = "",
    val name: String = "",
    val notes: String = "",
    val permissions: List<String> = emptyList(),
    val failed: String = "",
) {
    /** Succeeded only when no failure reason is given and an app id was returned. */
    val succeeded: Boolean get() = failed.isEmpty() && appID.isNotEmpty()
}
