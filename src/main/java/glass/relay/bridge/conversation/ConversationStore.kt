package glass.relay.bridge.conversation

/** Loads and saves the encoded conversation text. */
interface ConversationStore {
    /**
     * A null result means there is no stored text to decode.
     */
    fun load(): String?
    fun save(text: String)
}
