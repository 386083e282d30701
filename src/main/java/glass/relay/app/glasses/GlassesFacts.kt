package glass.relay.app.glasses

/**
 * What is known about the connected glasses; a null field is not known.
 */
data class GlassesFacts(
    val software: String?   = null,
    val model: String?      = null,
)
