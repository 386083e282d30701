package glass.relay.bridge.link

/** Where the user's question stands: answered, still worth waiting for, or unreachable. */
enum class AskPhase {
    /** The request may still come back; keep waiting. */
    Waiting,

    /** The link is down. */
    Offline,

    /** Resolved. */
    Answered,
    ;

    companion object {
        /** [reachable]: whether the question can still arrive. */
        fun of(
            answered: Boolean,
            reachable: Boolean,
        ): AskPhase =
            when {
                // Answered is checked first, so an answered question never shows as Offline.
                answered -> Answered
                reachable -> Waiting
                else -> Offline
            }

        /**
         * Every state other than Open and Connecting counts as unreachable.
         */
        fun of(
            answered: Boolean,
            link: RelaydLink.State,
        ): AskPhase {
            // Connecting counts as reachable.
            return of(answered, link == RelaydLink.State.Open || link == RelaydLink.State.Connecting)
        }

        /** Anything but [LinkReach.Unreachable] counts as reachable. */
        fun of(
            answered: Boolean,
            reach: LinkReach,
        ): AskPhase = of(answered, reach != LinkReach.Unreachable)
    }
}
