package glass.relay.bridge.yourai

/**
 * The names of the three frames put on the glass socket for the Phone apps section.
 */
object PhonesFrame {
    /** Glass → server: ask for the directory. */
    const val REQUEST = "phones.request"

    /** Server → glass: the directory. */
    const val STATE = "phones.state"

    /** Glass → server: disconnect or allow a phone. */
    const val COMMAND = "phones.command"
}
