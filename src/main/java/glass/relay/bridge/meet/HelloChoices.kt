package glass.relay.bridge.meet

/**
 * The names to offer for a hello: the offered names that are also on the
 * card (ignoring case), or every offered name when there is no card or none
 * of them is on it.
 */
object HelloChoices {
    fun names(
        card: List<String>?,
        offered: List<String>,
    ): List<String> {
        // A null or empty card offers every name.
        if (card.isNullOrEmpty()) return offered
        // Keeps the offered order and duplicates, matching case-insensitively.
        val inCard = offered.filter { name -> card.any { it.equals(name, true) } }
        return inCard.ifEmpty { offered }
    }
}
