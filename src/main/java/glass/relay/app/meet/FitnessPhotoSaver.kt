package glass.relay.app.meet

/** Hands the glasses photo bytes to the fitness handling of the model. */
internal class FitnessPhotoSaver(
    private val model: FirstConversationModel,
    private val data: ByteArray,
) {
    /**
     * The bytes are handed over as is and are not decoded here.
     */
    operator fun invoke() = model.fitnessGlassesPhoto(data)
}
