/*
 * Names why a glasses volume change failed; GlassesSounds returns NotConnected or DidNotSay
 * itself.
 */
package glass.relay.bridge.glasses

enum class GlassesSoundFault {
    NotConnected,
    CannotSet,
    DidNotChange,
    DidNotSay,
}
