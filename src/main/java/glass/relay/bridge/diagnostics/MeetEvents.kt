package glass.relay.bridge.diagnostics

import glass.relay.bridge.meet.MeetMode

/** Values the meet trace may carry. */
object MeetEvents {

    /** A frame id, or nothing if it is missing or not a valid frame id. */
    fun frameId(raw: String?): String? = raw?.takeIf { AppEventRules.isFrameId(it) }

    /** Which way the user went. */
    internal fun mode(mode: MeetMode): AppEventValue = AppEventValue.Id(mode.wire)

    /** A value the box sent that we have a small list for. Anything else becomes "other". */
    internal fun oneOf(value: String?, allowed: Collection<String>): String =
        if (value != null && value in allowed) value else "other"
}
