package glass.relay.app

import glass.relay.app.conversation.ConversationHub

class UploadFitnessPhotoRef(private val hub: ConversationHub) :
    suspend (ByteArray, Int, Int, String?) -> String {
    /**
     * Suspending; the bytes, a null mimeType and any width or height reach hub.uploadFitnessPhoto
     * unchecked.
     */
    override suspend fun invoke(bytes: ByteArray, width: Int, height: Int, mimeType: String?) =
        hub.uploadFitnessPhoto(bytes, width, height, mimeType)
}
