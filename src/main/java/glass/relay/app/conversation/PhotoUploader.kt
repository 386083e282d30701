/*
 * Exposes the hub's fitness-photo upload as a suspending callable.
 */
package glass.relay.app.conversation

/** Uploads a fitness photo through [ConversationHub.uploadFitnessPhoto]. */
internal class PhotoUploader(private val hub: ConversationHub) {
    /**
     * Suspends until the hub's upload returns its string.
     */
    suspend operator fun invoke(bytes: ByteArray, pixelWidth: Int, pixelHeight: Int, note: String?): String =
        hub.uploadFitnessPhoto(bytes, pixelWidth, pixelHeight, note)
}
