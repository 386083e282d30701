package glass.relay.bridge.glasses

/** How a glasses import is going. */
sealed class ImportState {
    data object Idle : ImportState()
    /** A session is opening. */
    data object Starting : ImportState()
    data class Copying(val number: Int, val count: Int, val percent: Int) : ImportState()
    data class Done(val copied: Int) : ImportState()
    data class Failed(val why: ImportFailure, val copied: Int) : ImportState()

    /**
     * Only Starting and Copying count as running. Idle, Done and Failed do not.
     */
    val running get() = this is Starting || this is Copying
}
