package glass.relay.app.ui

import glass.relay.app.glasses.GallerySaves
import java.io.File

/** Names saved to the gallery from this album; empty when there is no album
 *  or nothing is recorded. */
private fun savedInGallery(album: File?): Set<String> =
    album?.let { GallerySaves.saved(it) } ?: emptySet()
