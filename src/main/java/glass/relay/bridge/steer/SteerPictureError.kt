/*
 * Lists picture failure cases, each carrying the string it sends on the wire.
 */
package glass.relay.bridge.steer

enum class SteerPictureError(val wire: String) {
    NOT_FRONT("not_front"),
    LOCKED("locked"),
    TOO_BIG("too_big"),
    FAILED("failed"),
}
