package glass.relay.bridge.onboarding

/**
 * What a presented grant said about itself.
 */
enum class PermissionAnswer(val raw: String) {
    Asking("asking"),
    Granted("granted"),
    Refused("refused"),
    Dismissed("dismissed");

    companion object {
        /**
         * Matching is exact; a null or unknown string gives null.
         */
        fun of(raw: String?): PermissionAnswer? = entries.find { it.raw == raw }

        /** An answer faster than this is taken as given without the dialog being shown. */
        const val ANSWERED_ALONE_MS = 500L

        fun of(
            granted: Boolean,
            refusedBefore: Boolean,
            refusedAfter: Boolean,
            answeredInMs: Long,
        ): PermissionAnswer = when {
            // A grant wins even when a refusal was also recorded. An answer of exactly 500 ms
            // counts as Dismissed.
            granted -> Granted
            refusedBefore || refusedAfter -> Refused
            // Answered too fast for the user to have seen the dialog.
            answeredInMs < ANSWERED_ALONE_MS -> Refused
            else -> Dismissed
        }
    }
}
