package glass.relay.app.meet

import android.graphics.Bitmap
import glass.relay.bridge.meet.GlassesMoment
import java.io.File
import kotlin.text.removePrefix

/** Loads the picture of a landed album image or video. */
internal class AlbumPictureLoader(
    private val model: FirstConversationModel,
    private val landed: GlassesMoment.Landed,
) {
    /**
     * Strips the "album:" prefix, so "album:42" names file "42" in the imports album folder. Ids
     * without the prefix are used whole.
     */
    operator fun invoke(): Bitmap? = model.picture(
        File(model.app.imports.album, landed.id.removePrefix("album:")),
        landed.isVideo,
    )
}
