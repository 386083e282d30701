package glass.relay.bridge.conversation

/**
 * How long until something lapses, already rounded to a whole unit: [Minutes] or [Hours].
 */
sealed class ExpiresIn {
    /**
     * From expiresIn, count runs 1 to 59; 60 minutes and up become Hours.
     */
    data class Minutes(val count: Int) : ExpiresIn()
    data class Hours(val count: Int) : ExpiresIn()
}
