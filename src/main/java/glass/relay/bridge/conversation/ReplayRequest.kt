/*
 * Holds a replay request's `after` number and `lines` flag, compared by value.
 */
package glass.relay.bridge.conversation

data class ReplayRequest(val after: Long, val lines: Boolean)
