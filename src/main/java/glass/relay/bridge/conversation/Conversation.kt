package glass.relay.bridge.conversation

/** Content equivalence for de-duplication (case/whitespace-insensitive). */
fun String.sameWords(other: String): Boolean = trim().lowercase() == other.trim().lowercase()
