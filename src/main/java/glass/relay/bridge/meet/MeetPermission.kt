/*
 * Three permission states, where NOT_ASKED is kept apart from DENIED.
 */
package glass.relay.bridge.meet

/** A permission's state as the phone reports it. */
enum class MeetPermission {
    GRANTED,

    DENIED,

    /** Never asked. */
    NOT_ASKED,
}
