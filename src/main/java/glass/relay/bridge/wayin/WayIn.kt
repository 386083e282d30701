package glass.relay.bridge.wayin

/**
 * A way into the tool, decoded once from an intent's action and data.
 */
sealed class WayIn {
    /**
     * A `relay:` link.  [RelayRoute] names what it points to.
     */
    data class Link(val route: RelayRoute) : WayIn()

    /**
     * The talk front door, reached through [ACTION_TALK].
     */
    data object Talk : WayIn()

    companion object {
        /** The talk front door's intent action. */
        const val ACTION_TALK = "glass.relay.action.TALK"

        /** The talk shortcut's id. */
        const val TALK_SHORTCUT = "talk"

        private const val ACTION_VIEW = "android.intent.action.VIEW"

        /**
         * Decode an intent's (action, dataString) into a [WayIn], or null when the action is
         * neither [ACTION_TALK] nor a VIEW, or when a VIEW's data is missing or not a `relay:` link.
         */
        fun of(action: String?, data: String?): WayIn? = when (action) {
            ACTION_TALK -> Talk
            ACTION_VIEW -> data
                ?.let(RelayRoute::of)
                ?.takeUnless { it == RelayRoute.NotOurs }
                ?.let(::Link)
            else -> null
        }
    }
}
