package glass.relay.bridge.diagnostics

/**
 * The Settings app-activity card's logic, kept free of UI code.
 */
object AppActivityRows {

    /** Files a report with no picture and no diagnostics, and names its code. */
    fun reportBug(events: AppEvents = AppEvents.shared): Answer =
        fileReport(picture = null, events, diag = false)

    /** Files a bug report from Settings, with an optional picture and, when
     *  [diag] is set, diagnostics. */
    fun fileReport(
        picture: ByteArray?,
        events: AppEvents = AppEvents.shared,
        diag: Boolean = false,
    ): Answer = when (val record = events.fileBugReport("settings", picture, diag)) {
        // A null record alone cannot tell "collecting off" from "not kept", so isOn decides which
        // Answer is returned.
        null -> if (events.isOn) Answer.NotKept else Answer.Off
        else -> Answer.Code(record.code)
    }

    /**
     * What Report-a-bug can come back with.
     */
    sealed class Answer {
        data class Code(val code: String) : Answer()
        /** Collecting is off, so no report was made. */
        data object Off : Answer()
        /** Collecting is on, but no report was kept. */
        data object NotKept : Answer()
    }
}
