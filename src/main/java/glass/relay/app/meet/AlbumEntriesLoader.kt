package glass.relay.app.meet

import glass.relay.bridge.meet.MeetAlbumEntry

/** Loads the album entries through the model. */
internal class AlbumEntriesLoader(private val model: FirstConversationModel) {
    /**
     * The list comes straight from the model, and nothing is filtered here.
     */
    operator fun invoke(): List<MeetAlbumEntry> = model.album()
}
