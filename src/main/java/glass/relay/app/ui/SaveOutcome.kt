package glass.relay.app.ui

import android.content.Context
import glass.relay.app.glasses.GallerySaves
import glass.relay.bridge.day.GallerySaved
import java.io.File

// Saves to the gallery every captured file in [dir] that has not been saved yet.
// Hidden files (names starting with ".") and directories are skipped, and names
// already recorded by [GallerySaves.saved] are left out, so repeated taps do not
// save duplicates.
internal fun saveOutcome(context: Context, dir: File): GallerySaves.Outcome {
    // A folder that is missing or cannot be listed gives null, which becomes an empty list instead
    // of an error.
    val captured = dir.listFiles()?.filter { it.isFile && !it.name.startsWith(".") }?.map { it.name }.orEmpty()
    val fresh = GallerySaved.unsaved(captured, GallerySaves.saved(dir)).map { File(dir, it) }
    return GallerySaves.save(context, dir, fresh)
}
