package glass.relay.app

import glass.relay.app.conversation.ConversationHub

/** Uploads a fitness photo through the hub and resumes with its result. */
class UploadFitnessPhotoRef(private val hub: ConversationHub) {
  /**
   * Suspends until the hub finishes; a null result is passed straight back.
   */
  suspend operator fun invoke(
    bytes: ByteArray,
    width: Int,
    height: Int,
    format: String,
  ): String? = hub.uploadFitnessPhoto(bytes, width, height, format)
}
