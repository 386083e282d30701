/*
 * Four link phases, typed by both connection and boxConnection fields.
 */
package glass.relay.bridge

enum class ConnectionState { Disconnected, Connecting, Connected, Reconnecting }
