package glass.relay.bridge.accounts

/**
 * What a resolver says. The receiver renders it, so the wording has one home.
 */
sealed class Said {
    /** A literal line (user-facing by definition: your own titles, a host you typed). */
    data class Box(val text: String) : Said()

    /** A registry key + its filling (the connector's display name, a provider). */
    data class Key(val name: String, val arg: String = "") : Said()
}
