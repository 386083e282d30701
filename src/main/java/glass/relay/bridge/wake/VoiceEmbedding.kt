package glass.relay.bridge.wake

/**
 * Turns a spoken clip into a speaker embedding.
 */
interface VoiceEmbedding {
    /** Id of the model the embeddings come from. */
    val modelID: String?

    /**
     * Embed [samples] (16 kHz mono), or null when none can be computed.
     */
    fun embed(samples: ShortArray): FloatArray?
}
