package glass.relay.app.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import glass.relay.app.glasses.GallerySaves
import glass.relay.app.telemetry.Telemetry
import glass.relay.bridge.day.PhotoRoll
import glass.relay.bridge.diagnostics.AppEventKind
import glass.relay.bridge.diagnostics.AppEventOutcome
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Deletes the files of the chosen photos off the main thread, refreshes the
 * folder's save record, logs the deletion and clears the selection.
 */
internal suspend fun deleteChosen(
    chosen: List<PhotoRoll.Item>,
    folder: File?,
    files: Map<String, File>,
    selection: MutableState<PhotoRoll.Selection>,
    selecting: MutableState<Boolean>,
    revision: MutableIntState,
) {
    withContext(Dispatchers.IO) { deleteChosen(chosen, folder, files) }
    // The selection is cleared and selection mode is left even when no file was deleted.
    selection.value = selection.value.cleared()
    selecting.value = false
    revision.intValue = revision.intValue + 1
}

/**
 * Deletes the files of the chosen photos, refreshes the folder's save record and logs the
 * deletion; returns how many files went. Blocks.
 */
internal fun deleteChosen(chosen: List<PhotoRoll.Item>, folder: File?, files: Map<String, File>): Int {
    // Chosen items with no matching file are skipped.
    val targets = chosen.mapNotNull { files[it.name] }
    // Counts only files whose delete() returned true; a failed delete is not counted.
    val deleted = targets.count { it.delete() }
    folder?.let { GallerySaves.markSaved(it, emptyList()) }
    // Logged only when at least one file was actually removed.
    if (deleted > 0) {
        Telemetry.events.record(AppEventKind.Action, name = "photos.delete", outcome = AppEventOutcome.of("ok"))
    }
    return deleted
}
