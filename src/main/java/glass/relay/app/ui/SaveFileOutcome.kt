package glass.relay.app.ui

import android.content.Context
import glass.relay.app.glasses.GallerySaves
import java.io.File

/** Saves one file from the given directory to the gallery. */
private fun saveFileOutcome(
    context: Context,
    dir: File,
    file: File,
): GallerySaves.Outcome = GallerySaves.save(context, dir, listOf(file))
