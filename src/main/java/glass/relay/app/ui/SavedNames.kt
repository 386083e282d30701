package glass.relay.app.ui

import glass.relay.app.glasses.GallerySaves
import java.io.File

/**
 * The names of the files in [folder] already saved to the gallery, or an empty
 * set when there is no folder.
 */
internal fun savedNames(folder: File?): Set<String> =
    folder?.let { GallerySaves.saved(it) }.orEmpty()
