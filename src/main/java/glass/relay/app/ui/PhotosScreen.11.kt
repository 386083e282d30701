package glass.relay.app.ui

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.view.HapticFeedbackConstants
import android.view.View
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import glass.relay.app.R
import glass.relay.app.RelayApplication
import glass.relay.app.attach.AttachmentQueue
import glass.relay.app.telemetry.Presenters
import glass.relay.bridge.day.BoxMediaEntry
import glass.relay.bridge.day.PhotoRoll
import java.io.File

@Composable
private fun spokenWords(spoken: PhotoRoll.Spoken): String = buildList {
    // Kind first, then the length, then when it was taken.
    // 먼저 종류, 그다음 길이, 그다음 촬영 시각을 말합니다.
    add(stringResource(
        if (spoken.isVideo) R.string.photos_video else R.string.photos_photo,
    ))
    // Zero parts are left out. For example, 1 h 0 min 5 s speaks only the hours and seconds, and
    // an all-zero length adds nothing.
    spoken.length?.let { length ->
        if (length.hours > 0) {
            add(pluralStringResource(R.plurals.photos_spoken_hours, length.hours, length.hours))
        }
        if (length.minutes > 0) {
            add(pluralStringResource(R.plurals.photos_spoken_minutes, length.minutes, length.minutes))
        }
        if (length.seconds > 0) {
            add(pluralStringResource(R.plurals.photos_spoken_seconds, length.seconds, length.seconds))
        }
    }
    // The time phrase is added only when both day and time are known.
    if (spoken.day != null && spoken.time != null) {
        add(stringResource(R.string.photos_spoken_at, spoken.day!!, spoken.time!!))
    }
}.joinToString(", ")

/** The wording of the delete question for its kind and count.
 *  종류와 개수에 맞는 삭제 질문 문구입니다. */
@Composable
fun deleteWords(q: PhotoRoll.DeleteQuestion): String = when (q.kind) {
    PhotoRoll.DeleteQuestion.Kind.Photo ->
        stringResource(R.string.photos_delete_photo)
    PhotoRoll.DeleteQuestion.Kind.Video ->
        stringResource(R.string.photos_delete_video)
    PhotoRoll.DeleteQuestion.Kind.Photos ->
        stringResource(R.string.photos_delete_photos, q.count)
    PhotoRoll.DeleteQuestion.Kind.Videos ->
        stringResource(R.string.photos_delete_videos, q.count)
    PhotoRoll.DeleteQuestion.Kind.Items ->
        stringResource(R.string.photos_delete_items, q.count)
}

/**
 * Adds each item that has a file and can be handed over to the queue — videos as files, photos
 * as photos — and returns how many the queue took.
 *
 * 파일이 있고 넘길 수 있는 항목을 큐에 추가합니다. 비디오는 파일로, 사진은 사진으로 추가하며,
 * 큐가 받은 수를 돌려줍니다.
 */
fun hand(
    items: List<PhotoRoll.Item>,
    files: Map<String, File>,
    queue: AttachmentQueue,
): Int = items.count { item ->
    val file = files[item.name] ?: return@count false
    // Items with a file that cannot be handed over are skipped here and are not counted.
    if (!item.canHandOver) {
        return@count false
    }
    val uri = Uri.fromFile(file)
    // count tallies the Boolean each add returns, so items the queue refuses are not counted.
    if (item.isVideo) queue.addFile(uri) else queue.addPhoto(uri, file.name)
}

/**
 * Shares the chosen files through the system chooser. The type is the image wildcard when all
 * files are photos, the video wildcard when all are videos, and any type when they are mixed.
 *
 * 고른 파일을 시스템 선택기로 공유합니다. 모두 사진이면 이미지 형식, 모두 비디오면 비디오
 * 형식, 섞여 있으면 모든 형식으로 보냅니다.
 */
private fun shareAll(context: Context, chosen: List<File>) {
    // This early return also keeps an empty list from matching the all-videos branch, where 0
    // equals the size.
    if (chosen.isEmpty()) return
    // putParcelableArrayListExtra needs an ArrayList, not any List.
    val uris = ArrayList(chosen.map { context.sharedUri(it) })
    val videoCount = chosen.count { PhotoRoll.isVideo(it.name) }
    val type = when {
        videoCount == 0 -> "image/*"
        videoCount == chosen.size -> "video/*"
        else -> "*/*"
    }
    // One file goes as ACTION_SEND with a single stream, and several go as ACTION_SEND_MULTIPLE.
    val send = if (uris.size == 1) {
        Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, uris.single())
    } else {
        Intent(Intent.ACTION_SEND_MULTIPLE).putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris)
    }.apply {
        this.type = type
        // Lets the receiving app read the shared URIs.
        // 받는 앱이 공유된 URI를 읽을 수 있게 합니다.
        addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    }
    try {
        // NEW_TASK lets this start from a context that is not an Activity.
        Presenters.share("picker.share.photos", context, Intent.createChooser(send, null).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    } catch (_: Exception) {
        // No app can take the share; nothing to do.
        // 공유를 받을 앱이 없으면 아무것도 하지 않습니다.
    }
}

/**
 * Confirmation haptic; below API 30, where CONFIRM is missing, the virtual-key click.
 *
 * 확인 햅틱입니다. CONFIRM이 없는 API 30 미만에서는 가상 키 클릭을 사용합니다. */
fun succeeded(view: View) {
    view.performHapticFeedback(
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            HapticFeedbackConstants.CONFIRM
        } else {
            HapticFeedbackConstants.VIRTUAL_KEY
        },
    )
}

/**
 * Opens this app's system settings page; a failed launch is ignored.
 *
 * 이 앱의 시스템 설정 화면을 엽니다. 실행에 실패하면 무시합니다.
 */
internal fun openAppSettings(context: Context) {
    try {
        // NEW_TASK lets this start from a context that is not an Activity.
        context.startActivity(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", context.packageName, null)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    } catch (_: Exception) {}
}

internal fun setPhotosIndex(state: MutableIntState, i: Int) { state.intValue = i }

private fun readFiles(state: State<List<File>>): List<File> = state.value

private fun setBoxMedia(state: MutableState<List<BoxMediaEntry>>, list: List<BoxMediaEntry>) { state.value = list }

private fun setSelectedIndex(state: MutableIntState, i: Int) { state.intValue = i }

private fun setMediaViewer(state: MutableState<MediaViewerOpen?>, open: MediaViewerOpen?) { state.value = open }

internal fun setSelection(state: MutableState<PhotoRoll.Selection>, selection: PhotoRoll.Selection) { state.value = selection }

private fun readIds(state: State<Set<String>>): Set<String> = state.value

internal fun setPhotosText(state: MutableState<String>, s: String) { state.value = s }

private fun decodeFile(file: File, px: Int): Bitmap? = try {
    // Largest power-of-two sample that keeps both sides at least px.
    // 양쪽이 모두 px 이상으로 남는 가장 큰 2의 거듭제곱 샘플을 찾습니다.
    val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
    BitmapFactory.decodeFile(file.path, bounds)
    var sample = 1
    // Example: a 4000×3000 file with px 500 stops at sample 4, because sample 8 would give a
    // height of 375. That decodes to 1000×750. If the bounds pass fails, the width and height are
    // negative, so the loop is skipped and sample stays 1.
    while (bounds.outWidth / (sample * 2) >= px && bounds.outHeight / (sample * 2) >= px) {
        sample *= 2
    }
    BitmapFactory.decodeFile(file.path, BitmapFactory.Options().apply { inSampleSize = sample })
} catch (_: Exception) {
    null
}

/**
 * The tile picture for an item and, for a video, its length in seconds. A file on disk is
 * decoded or read directly; a box photo without a file is fetched. Blocks.
 *
 * 항목의 타일 그림과, 비디오라면 초 단위 길이입니다. 디스크에 파일이 있으면 바로 디코딩하거나
 * 읽고, 파일이 없는 박스 사진은 가져옵니다. 블로킹 호출입니다.
 */
internal fun square(app: RelayApplication?, item: PhotoRoll.Item, file: File?, px: Int): Pair<Bitmap?, Double?> {
    if (file != null) {
        if (!item.isVideo) return decodeFile(file, px) to null
        val retriever = MediaMetadataRetriever()
        return try {
            retriever.setDataSource(file.path)
            // The duration comes as a millisecond string, so "90500" becomes 90.5 seconds. A
            // missing or non-numeric value gives null seconds while the frame is still returned.
            val seconds = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)
                ?.toLongOrNull()
                ?.let { it / 1000.0 }
            retriever.getFrameAtTime(0L) to seconds
        } catch (_: Exception) {
            null to null
        } finally {
            // Release runs on both paths. A failing release is swallowed so it cannot replace the
            // result already chosen.
            try {
                retriever.release()
            } catch (_: Exception) {}
        }
    }
    // A video with no file gets neither a picture nor a length. So does anything when app is null.
    if (!item.isVideo && app != null) {
        // Box item ids carry a "box:" prefix that the bytes path does not take. An id without the
        // prefix passes through unchanged.
        val fetched = BoxPictures.fetch(app, BoxMediaEntry.bytesPath(item.id.removePrefix("box:")))
        return fetched?.bitmap to null
    }
    return null to null
}


internal fun setGridIndex(state: MutableIntState, i: Int) { state.intValue = i }

private fun setGridCount(state: MutableIntState, i: Int) { state.intValue = i }

internal fun setFloatState(state: MutableFloatState, f: Float) { state.floatValue = f }

private fun readMonthEntries(state: State<List<Map.Entry<Int, PhotoRoll.Label>>>): List<Map.Entry<Int, PhotoRoll.Label>> = state.value

private fun setMonthIndex(state: MutableIntState, i: Int) { state.intValue = i }

private fun readSquare(state: State<Pair<Bitmap?, Double?>>): Pair<Bitmap?, Double?> = state.value
