package glass.relay.bridge.people

import kotlin.math.ceil
import kotlin.math.max

/**
 * Whether a conversation may still be replied to, and for how long.
 *
 * An explicit [canReply] wins over the [endsAt] deadline.
 */
data class ReplyWindow(
    /** Deadline in milliseconds; null when unknown. */
    val endsAt: Long?,
    /** An explicit answer, when one was given. It overrules [endsAt]. */
    val canReply: Boolean?,
    val now: Long,
) {
    /**
     * When canReply is true the window is open even with no deadline or a past one.
     */
    val isOpen: Boolean get() = canReply ?: (endsAt != null && endsAt > now)

    /** Closed, or the time left rounded to whole hours or (up to) whole minutes. */
    val line: Line? get() = when {
        !isOpen -> Line.Closed
        endsAt == null -> null
        // The window can be open through canReply with its deadline passed. Then no time is shown.
        endsAt - now <= 0L -> null
        // Hours round down, so 90 minutes gives Hours(1). Under an hour, minutes round up, so 30
        // seconds gives Minutes(1).
        endsAt - now >= 60 * 60_000L -> Line.Hours(((endsAt - now) / (60 * 60_000L)).toInt())
        else -> Line.Minutes(max(1, ceil((endsAt - now) / 60_000.0).toInt()))
    }

    sealed class Line {
        data object Closed : Line()
        data class Hours(val hours: Int) : Line()
        data class Minutes(val minutes: Int) : Line()
    }
}
