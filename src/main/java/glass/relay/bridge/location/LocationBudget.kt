package glass.relay.bridge.location

/**
 * The wall-clock budgets of the locate loop, in milliseconds.
 */
object LocationBudget {
    /** How long a fresh fix may take. */
    const val FRESH_MS = 8_000L

    /** Longer wait that leaves room for a permission prompt. */
    const val PROMPT_MS = 90_000L

    /** How old a held fix may be before it counts as stale. */
    const val STALE_AFTER_MS: Long = 15 * 60 * 1_000L

    /** The time allowed for naming a place. */
    const val NAMING_MS = 4_000L
}
