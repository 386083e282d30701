package glass.relay.app.ui

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import androidx.compose.runtime.MutableState
import glass.relay.app.R
import glass.relay.app.fitness.runFitnessAwait
import glass.relay.bridge.fitness.FitnessResult
import glass.relay.bridge.fitness.FitnessScan
import glass.relay.bridge.fitness.FitnessWire
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/**
 * Upload the prepared photos and fire the scan, walking [step] through
 * Sending then Scoring, ending at [ScanStep.Done] or a [ScanStep.Failed]. A
 * failure carries its sentence right there, so nothing is thrown.
 */
internal suspend fun sendScanPhotos(
    context: android.content.Context,
    body: Boolean,
    photos: List<Prepared>,
    guest: Boolean,
    actions: FitnessActions,
    onScored: (FitnessScan, List<Bitmap>) -> Unit,
    step: MutableState<ScanStep>,
) {
    step.value = ScanStep.Sending
    val fail = context.getString(
        if (body) R.string.fitness_couldnt_send_photos else R.string.fitness_couldnt_send_photo)
    val names = if (body) listOf("Body front.jpg", "Body back.jpg") else listOf("Face.jpg")
    // Extra photos reuse the last name; a failed upload leaves a null slot.
    val urls = photos.mapIndexed { i, p ->
        runCatching {
            actions.upload(p.bytes, p.width, p.height, if (i < names.size) names[i] else names.last())
        }.getOrNull()
    }
    val front = urls.firstOrNull()
    // One failed upload fails the whole send, even if the others went through; an empty photo list
    // fails here too.
    if (front == null || urls.any { it == null }) {
        step.value = ScanStep.Failed(fail)
        return
    }

    // For a body scan with a single photo, the back URL goes in as null.
    val wire = if (body) FitnessWire.scanBody(front, urls.getOrNull(1), guest)
               else FitnessWire.scanFace(front, guest)
    // A scan that cannot be built reuses the upload failure sentence.
    if (wire == null) {
        step.value = ScanStep.Failed(fail)
        return
    }
    step.value = ScanStep.Scoring

    val reply = runFitnessAwait(actions.run, wire)
    // A null sentence means the reply carries no fault, so the scan counts as scored.
    val sentence = fitnessFault(context, reply)
    if (sentence != null) {
        step.value = ScanStep.Failed(sentence)
        return
    }
    step.value = ScanStep.Done
    // Pause on Done before reporting the result.
    delay(1040)

    // The poster's pictures, only for guest scans, decoded off the main thread.
    val pictures = if (!guest) emptyList()
    else withContext(Dispatchers.Default) {
        // Bytes that fail to decode are dropped, so this list can be shorter than the photos.
        photos.mapNotNull { p ->
            BitmapFactory.decodeByteArray(p.bytes, 0, p.bytes.size)
        }
    }
    reply.scan?.let { onScored(it, pictures) }
}

/** What a scan reply's failure says; null when it scored and its scan reads. */
private fun fitnessFault(context: Context, reply: FitnessResult): String? = when {
    reply.ok -> if (reply.scan != null) null else context.getString(R.string.fitness_didnt_work)
    else -> sentence(context, reply)
}
