package glass.relay.bridge.conversation

internal data class ReplayRequest(val after: Long, val lines: Boolean)
