package glass.relay.app.meet

import glass.relay.bridge.glasses.GlassesCameraRequest
import glass.relay.bridge.glasses.GlassesRefusal

/** Passes a glasses camera answer back to the model. */
internal class FirstConversationCameraAnswered(
    private val model: FirstConversationModel,
    private val action: GlassesCameraRequest.Action,
    private val failure: GlassesRefusal?,
) {
    /**
     * A null failure is forwarded unchanged, and the model decides what it means.
     */
    operator fun invoke() = model.cameraAnswered(action, failure)
}
