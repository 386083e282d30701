/*
 * Gathers the string tags for each kind of server frame as compile-time constants, plus a set of
 * all of them for membership checks.
 */
package glass.relay.bridge.link

/** Message types sent by the server. */
object ServerFrame {
    const val SPEAK = "speak"
    const val UI_RENDER = "ui.render"
    const val SESSION_LIST = "session.list"
    const val CONFIRM_REQUEST = "confirm.request"
    const val CONNECTOR_PROPOSAL = "connector.proposal"
    const val CONNECTOR_LIST = "connector.list"
    const val SECRET_REQUEST = "secret.request"
    const val NUMBER_PROPOSE = "number.propose"
    const val DIGEST = "digest"
    const val ACK = "ack"
    const val ERROR = "error"
    const val NOTIFY = "notify"
    const val CONFIRM_RESOLVED = "confirm.resolved"
    const val BOX_RESTARTING = "box.restarting"

    /**
     * Holds each of the fourteen constants above exactly once; a new constant left out here will
     * not be found by a contains check on this set.
     */
    val ALL: Set<String> = setOf(
        SPEAK, UI_RENDER, SESSION_LIST, CONFIRM_REQUEST, CONNECTOR_PROPOSAL,
        CONNECTOR_LIST, SECRET_REQUEST, NUMBER_PROPOSE, DIGEST, ACK, ERROR,
        NOTIFY, CONFIRM_RESOLVED, BOX_RESTARTING,
    )
}
