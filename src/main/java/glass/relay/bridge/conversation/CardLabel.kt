package glass.relay.bridge.conversation

/**
 * A button's label: plain text or a known word.
 */
sealed class CardLabel {
    /**
     * Text shown as given, unlike Word, which carries a CardWord.
     */
    data class Words(val text: String) : CardLabel()
    data class Word(val word: CardWord) : CardLabel()
}
