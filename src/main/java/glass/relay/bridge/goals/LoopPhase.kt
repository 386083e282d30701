package glass.relay.bridge.goals

import glass.relay.bridge.link.RelaydLink

/**
 * Where the loop is right now, and what (if anything) can be done about it.
 */
enum class LoopPhase {
    Waiting,
    Offline,
    Unavailable,
    Off,
    Ready,
    Failed;

    /** The one button the Off phase offers. */
    val offersTurningOn: Boolean
        get() = this == Off

    /** The one button the Failed phase offers — the recovery is a plain retry. */
    val offersRetry: Boolean
        get() = this == Failed

    companion object {
        /**
         * Pure — decided on [state] and [link] alone. Without a state, an open or connecting link
         * means the answer is still coming; otherwise the loop is offline.
         */
        fun of(state: LoopState?, link: RelaydLink.State): LoopPhase {
            if (state == null) {
                return when (link) {
                    // Any other link state without a loop state reads as Offline.
                    RelaydLink.State.Open, RelaydLink.State.Connecting -> Waiting
                    else -> Offline
                }
            }
            // Checked first: a failed read outranks the availability and enabled flags, so such a
            // state is always Failed whatever those say.
            if (state.readFailed) return Failed
            if (!state.available) return Unavailable
            return if (state.enabled) Ready else Off
        }
    }
}
