package glass.relay.bridge.viewer

/** The ways the door can fail, named. */
sealed class OutputFault : Exception() {
    /** The output is gone. */
    class Gone : OutputFault()
    /** The request was refused with [status]. */
    class Refused(val status: Int) : OutputFault()
    /** The file is not there. */
    class Missing : OutputFault()
    /** The output could not be reached. */
    class Unreachable(override val message: String = "") : OutputFault()
    /** The output could not be read. */
    class Unreadable : OutputFault()
}
