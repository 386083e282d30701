package glass.relay.bridge.shell

/** The sheet that takes the glass, if one does. */
enum class ShellSheet {
    Approvals,
    Secret,
    Number,
    Drawn,
    Voice,

    ;

    companion object {
        /**
         * Picks the sheet by priority: approvals, secret, number, drawn, then voice;
         * null when none applies.
         */
        fun of(hasApprovals: Boolean, secret: Boolean, number: Boolean, voice: Boolean, drawn: Boolean = false): ShellSheet? =
            when {
                hasApprovals -> Approvals
                secret -> Secret
                number -> Number
                // Drawn is the last parameter and defaults to false, yet it ranks above voice.
                // Callers that omit it never get Drawn.
                drawn -> Drawn
                voice -> Voice
                else -> null
            }
    }
}
