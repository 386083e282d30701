package glass.relay.bridge.wake

/**
 * A wake phrase that has a trained classifier head.
 */
data class WakeTrainedPhrase(
    /** Model identifier; the head file is named after it. */
    val id: String,
    /** The phrase as shown to the user. */
    val spoken: String,
    /** Detection cutoff. */
    val threshold: Float,
    /** Every normalised transcript that should fire. */
    internal val accepts: Set<String>,
) {
    /** File name of the classifier head for this phrase. */
    val headFile: String
        get() = "$id.onnx"
}
