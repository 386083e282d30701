package glass.relay.app.meet

/** Reports a glasses shot time to the fitness handling of the model. */
internal class FitnessShotSaver(
    private val model: FirstConversationModel,
    private val atMs: Long,
) {
    /**
     * atMs is passed through unchanged, and no conversion happens here.
     */
    operator fun invoke() = model.fitnessGlassesShot(atMs)
}
