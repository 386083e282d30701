/*
 * Models the bridge's state as one immutable data class whose fields all default to disconnected,
 * false or null.
 */
package glass.relay.bridge

/**
 * Everything the bridge knows at a given tick, as one immutable value.
 */
data class CaptureState(
    val connection: ConnectionState = ConnectionState.Disconnected,
    val recording: Boolean = false,
    val archiving: Boolean = false,
    val paused: Boolean = false,
    val worn: Boolean = false,
    val batteryPercent: Int? = null,
    val wakeListening: Boolean = false,
    val consentQuestion: String? = null,
    val consentWhy: String? = null,
    val boxConnection: ConnectionState = ConnectionState.Disconnected,
    val lastFromBox: String? = null,
    val contextAwarenessEnabled: Boolean = false,
) {
    companion object {
        /**
         * Built from all defaults, so it equals any CaptureState() by data-class field comparison.
         */
        val Idle = CaptureState()
    }
}
