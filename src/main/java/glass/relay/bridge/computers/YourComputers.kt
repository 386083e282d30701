package glass.relay.bridge.computers

/**
 * The bridge's Your-computers zone. It shows whenever you already manage a computer OR
 * the group can take one more ([canAdd]). [shows] is the pure decision.
 */
object YourComputers {

    /** Whether the zone renders: you already manage a computer, or the group can take one more. */
    fun shows(joined: List<JoinedComputer>, canAdd: Boolean): Boolean = joined.isNotEmpty() || canAdd
}
