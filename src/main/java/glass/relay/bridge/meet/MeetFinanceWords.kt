package glass.relay.bridge.meet

/**
 * The finance chapter's prose, supplied by the phone shell.
 */
interface MeetFinanceWords {
    /**
     * The shell fills each of these; the door titles and failure lines come from this interface.
     */
    val connect: String
    val bank: String
    val investments: String
    val bankCouldNotOpen: String
    val investmentsCouldNotOpen: String
    val connected: String
    val connecting: String
}
