package glass.relay.bridge.finance

object FinanceLinkExit {
    /**
     * Null unless the link flow ended in error; then the first non-blank of the given messages,
     * or the generic line when both are blank.
     */
    fun sentence(hadError: Boolean, displayMessage: String?, errorMessage: String?, words: FinanceLinkWords): String? {
        if (!hadError) return null
        // The display message wins, but a blank one falls through: ("  ", " timeout ") gives
        // "timeout", trimmed.
        return listOf(displayMessage, errorMessage).firstNotNullOfOrNull { it.linkTrimmed() } ?: words.didntConnect
    }
}
