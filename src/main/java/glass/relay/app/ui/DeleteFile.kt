package glass.relay.app.ui

import glass.relay.app.glasses.GallerySaves
import java.io.File

/** Deletes the file; on success resets the album's saved marks. */
private fun deleteFile(file: File, album: File?): Boolean =
    file.delete().also {
        // An empty list clears every saved mark; a failed delete leaves them.
        if (it && album != null) GallerySaves.markSaved(album, emptyList())
    }
