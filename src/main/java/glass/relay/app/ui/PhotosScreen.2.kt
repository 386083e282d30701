package glass.relay.app.ui

import android.content.Context
import android.view.View
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import glass.relay.app.R
import glass.relay.app.attach.AttachmentQueue
import glass.relay.app.glasses.GallerySaves
import glass.relay.app.telemetry.Telemetry
import glass.relay.bridge.day.BoxMediaEntry
import glass.relay.bridge.day.PhotoRoll
import glass.relay.bridge.diagnostics.AppEventKind
import glass.relay.bridge.diagnostics.AppEventOutcome
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

private fun readRevision(state: MutableIntState): Int = state.intValue

private fun readMedia(state: MutableState<List<BoxMediaEntry>>): List<BoxMediaEntry> = state.value

private fun readIndex(state: MutableIntState): Int = state.intValue

private fun readViewer(state: MutableState<MediaViewerOpen?>): MediaViewerOpen? = state.value

private fun readSelecting(state: MutableState<Boolean>): Boolean = state.value

private fun setSelecting(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readSelection(state: MutableState<PhotoRoll.Selection>): PhotoRoll.Selection = state.value

private fun readSheetOpen(state: MutableState<Boolean>): Boolean = state.value

private fun setSheetOpen(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readPicking(state: MutableState<Boolean>): Boolean = state.value

private fun setPicking(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readRefused(state: MutableState<Boolean>): Boolean = state.value

private fun setRefused(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

/**
 * Saves every photo in [dir] to the gallery off the main thread. A refusal is
 * remembered and sends the user to the app settings; a save that stored at
 * least one photo confirms it and bumps the revision.
 */
private fun saveAll(
    dir: File?,
    scope: CoroutineScope,
    context: Context,
    view: View,
    refused: MutableState<Boolean>,
    revision: MutableIntState,
) {
    // With no directory nothing runs: no save, no event and no change to the refusal flag.
    if (dir == null) return
    scope.launch {
        // Only the gallery write runs on the IO dispatcher; recording, state updates and feedback
        // resume in the scope's own context.
        val outcome = withContext(Dispatchers.IO) { GallerySaves.saveAll(context, dir) }
        Telemetry.events.record(
            AppEventKind.Action,
            name = "photos.save_all",
            outcome = AppEventOutcome.of(if (outcome.refused) "refused" else "ok"),
        )
        // Written on every outcome, so a later successful save resets a refusal remembered from an
        // earlier one.
        setRefused(refused, outcome.refused)
        if (outcome.refused) {
            openAppSettings(context)
        } else if (outcome.saved.isNotEmpty()) {
            succeeded(view)
            setRevision(revision, readRevision(revision) + 1)
        }
    }
}

private fun readFilter(state: MutableState<String>): String = state.value

@Suppress("LongParameterList", "detekt:CyclomaticComplexMethod", "detekt:LongMethod", "detekt:LambdaParameterEventTrailing")
/**
 * Applies one photo tap.
 *
 * In selecting state this toggles the photo into or out of the selection;
 * otherwise it opens the viewer on that photo.
 */
private fun onPhotoTapped(
    roll: PhotoRoll,
    selecting: MutableState<Boolean>,
    selection: MutableState<PhotoRoll.Selection>,
    viewer: MutableState<MediaViewerOpen?>,
    item: PhotoRoll.Item,
) {
    if (readSelecting(selecting)) {
        selection.value = readSelection(selection).toggle(item)
    } else {
        // An id the roll cannot open yields null, and the tap then does nothing.
        val index = roll.opening(item.id)
        if (index != null) {
            viewer.value = MediaViewerOpen(roll.items, index)
        }
    }
}

/**
 * Shares the cached files of the picked photos; photos without a cached file
 * are skipped.
 */
private fun sharePhotos(
    context: Context,
    roll: PhotoRoll,
    selection: MutableState<PhotoRoll.Selection>,
    cache: MutableMap<String, File>,
) {
    val chosen =
        readSelection(selection)
            .items(roll)
            .mapNotNull { cache[it.name] }
    shareAll(context, chosen)
}

@Suppress("LongParameterList")
/**
 * Leaves selection mode and hands the picked photos to the attachment queue
 * as one video job.
 */
private fun makeVideoFromSelection(
    roll: PhotoRoll,
    queue: AttachmentQueue?,
    context: Context,
    scope: CoroutineScope,
    selection: MutableState<PhotoRoll.Selection>,
    selecting: MutableState<Boolean>,
    clearPhotoError: () -> Unit,
    files: MutableMap<String, File>,
) {
    // Read the ordered items before the selection is cleared below; reading after clearing would
    // hand an empty list to the video job.
    val ordered = readSelection(selection).items(roll)
    setSelecting(selecting, false)
    selection.value = readSelection(selection).cleared()
    // The selection is cleared even when there is no queue to hand the job to.
    if (queue == null) return
    // The note is resolved before launching, so the job receives only the text and not the
    // context.
    val note = context.getString(R.string.photos_make_a_video)
    scope.launch {
        runVideoJob(queue, clearPhotoError, ordered, files, note)
    }
}
