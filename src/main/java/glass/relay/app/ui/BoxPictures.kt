package glass.relay.app.ui

import android.graphics.BitmapFactory
import android.util.LruCache
import glass.relay.app.RelayApplication
import glass.relay.bridge.conversation.ChatPicture
import glass.relay.bridge.conversation.SaidPhoto
import glass.relay.bridge.door.BoxResult
import glass.relay.bridge.glasses.Stills
import java.io.File
import java.security.MessageDigest
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Image
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.produceState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import glass.relay.app.R
import glass.relay.app.telemetry.tapClickable
import glass.relay.app.telemetry.tapCombinedClickable
import glass.relay.bridge.steer.ControlKind
import kotlin.math.floor
import kotlin.math.min
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object BoxPictures {

    // Decoded bitmaps, bounded by their byte count (24 MB).
    private val memory = object : LruCache<String, Fetched>(24 * 1024 * 1024) {
        override fun sizeOf(key: String, value: Fetched) = value.bitmap.byteCount
    }

    // Memory cache key for a photo.
    private fun keyOf(photo: SaidPhoto): String = "photo:${photo.id}|${photo.capture}"

    /** What renders right now, for the caller's first frame. */
    fun cached(path: String): Fetched? = memory[path]

    fun cached(photo: SaidPhoto): Fetched? = memory[keyOf(photo)]

    /**
     * Finds the picture behind a photo, trying its sources in order.
     *
     * @param photo The photo as its agent wrote it.
     * @return The decoded picture, or `null` when no source has the photo.
     */
    fun fetch(app: RelayApplication, photo: SaidPhoto): Fetched? {
        // The key includes the capture, so the same id with a different capture misses.
        memory[keyOf(photo)]?.let { return it }
        for (source in ChatPicture.sources(photo)) {
            val fetched = when (source) {
                is ChatPicture.Source.Phone -> {
                    val file = Stills(File(app.filesDir, "stills")).file(source.capture)
                    // A read failure counts as no picture, so the next source is tried.
                    file?.let { runCatching { it.readBytes() }.getOrNull()?.let { bytes -> decode(bytes, file) } }
                }
                is ChatPicture.Source.Box -> fetch(app, source.path)
            }
            // The first source that decodes wins and is cached under the photo's key.
            if (fetched != null) {
                // Rewrapped to record which source supplied the picture.
                val keyed = Fetched(fetched.bitmap, fetched.file, source)
                memory.put(keyOf(photo), keyed)
                return keyed
            }
        }
        return null
    }

    /**
     * Finds the picture behind a box path, from memory, the disk cache or the door.
     *
     * @param path The box-relative path the agent named.
     * @return The decoded picture, or `null` when neither the memory nor the disk
     *   holds the picture and the door cannot deliver one.
     */
    fun fetch(app: RelayApplication, path: String): Fetched? {
        memory[path]?.let { return it }
        val cache = File(app.cacheDir, "pictures").apply { mkdirs() }
        // Hashing gives every path a flat, fixed-length file name.
        val onDisk = File(cache, key(path))
        // A missing file also reports length 0, so both missing and empty files go to the door.
        val bytes = if (onDisk.length() > 0) {
            onDisk.readBytes()
        } else {
            val door = app.boxDoor() ?: return null
            val reached = door.fetch(path, timeoutMs = 20_000L, maxBytes = 16 * 1024 * 1024)
            // Only a transport failure is reported against the door. An answered non-ok or empty
            // response just yields null.
            if (reached is BoxResult.Failed) app.doorFailed(door)
            val body = (reached as? BoxResult.Answered)?.response?.takeIf { it.ok }?.body?.takeIf { it.isNotEmpty() }
                ?: return null
            // A failed write only means the picture is fetched again next time.
            try {
                onDisk.writeBytes(body)
            } catch (e: Exception) {
            }
            body
        }
        val fetched = decode(bytes, onDisk) ?: return null
        memory.put(path, fetched)
        return fetched
    }

    private fun decode(bytes: ByteArray, file: File): Fetched? {
        // Decode bounds first, then subsample by powers of two.
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bounds)
        // Picks the smallest power of two that brings half the longest side under 1024, so decoded
        // sides stay below 2048. A 4000 px side gives sample 2 and 2000 px, and a 1500 px side
        // gives sample 1.
        val sample = generateSequence(1) { it * 2 }
            .first { maxOf(bounds.outWidth, bounds.outHeight) / (it * 2) < 1024 }
        val bitmap = BitmapFactory.decodeByteArray(
            bytes,
            0,
            bytes.size,
            BitmapFactory.Options().apply { inSampleSize = sample },
        ) ?: return null
        return Fetched(bitmap, file)
    }

    // File name on disk: hex of the first 12 bytes of the path's SHA-256.
    private fun key(path: String): String =
        MessageDigest.getInstance("SHA-256").digest(path.toByteArray())
            .take(12).joinToString("") { "%02x".format(it) }
}

private const val MAX_SIDE = 220f

/**
 * Shows the bridge's photo at [path].
 *
 * The state starts from the cached picture, if any; when there is none it is fetched off the main
 * thread, and [Missing] stands for a fetch that found nothing. While the fetch runs nothing is
 * drawn, and once the picture is known to be missing [caption] takes its place.
 */
@Composable
fun BoxPicture(path: String, mime: String, caption: String?) {
    val app = LocalContext.current.applicationContext as RelayApplication
    val initial = BoxPictures.cached(path)
    // The cache seeds the state, so a cached picture is drawn on the first frame with no fetch.
    // Keying on path restarts the fetch when the path changes. Null means still loading.
    val box = produceState<Any?>(initial, path) {
        if (value == null) {
            // Missing keeps "fetched, found nothing" apart from null "still loading". That lets
            // the caption appear, and the fetch is not repeated for this path.
            value = withContext(Dispatchers.IO) { BoxPictures.fetch(app, path) } ?: Missing
        }
    }
    Drawn(box.value, mime, caption)
}

/**
 * Draws a chat photo, fetching it the same way as [BoxPicture].
 *
 * [ChatPictureFile] goes up through [onDrawn] only once a picture has been fetched together with
 * the source it came from.
 */
@Composable
fun ChatPhoto(photo: SaidPhoto, onLongPress: () -> Unit, onDrawn: (ChatPictureFile) -> Unit) {
    val app = LocalContext.current.applicationContext as RelayApplication
    val initial = BoxPictures.cached(photo)
    val box = produceState<Any?>(initial, photo) {
        if (value == null) {
            value = withContext(Dispatchers.IO) { BoxPictures.fetch(app, photo) } ?: Missing
        }
    }
    val drawn = box.value as? Fetched
    val held = drawn?.file
    val resolvedSource = drawn?.source
    // Keyed on the file and its source, so onDrawn fires once per newly resolved picture, not on
    // every recomposition.
    LaunchedEffect(held, resolvedSource) {
        // A picture without a resolved source is drawn but never reported, since its file name
        // depends on the source.
        if (drawn != null && resolvedSource != null) {
            onDrawn(ChatPictureFile(drawn.file, ChatPicture.fileName(photo, resolvedSource), ChatPicture.mime(photo)))
        }
    }
    Drawn(box.value, ChatPicture.mime(photo), caption = null, onLongPress = onLongPress)
}

/**
 * Draws a fetched photo at the size [fit] gives it, opening it full size on tap.
 *
 * When there is no photo, [caption] is shown beside an image icon once the photo is known to be
 * missing, and nothing is shown while it is still loading.
 */
@Composable
private fun Drawn(box: Any?, mime: String, caption: String?, onLongPress: (() -> Unit)? = null) {
    val ctx = LocalContext.current
    val photo = box as? Fetched
    if (photo == null) {
        val gone = box == Missing
        if (caption != null && gone) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(4.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Icon(
                    imageVector = Icons.Outlined.Image,
                    contentDescription = null,
                    modifier = Modifier.size(16.dp),
                    tint = Palette.inkMid,
                )
                Text(caption, color = Palette.inkMid, style = RelayType.body)
            }
        }
        return
    }
    val density = LocalDensity.current.density
    val (w, h) = fit(photo.bitmap.width, photo.bitmap.height, density)
    val described = caption ?: stringResource(R.string.photo_from_glasses)
    // This shadows the parameter. The tap action is described with the "opens full size" text,
    // while the Box semantics below use described.
    val caption = stringResource(R.string.photo_opens_full_size)
    val openInViewer = { openAttachment(ctx, photo.file, mime) }
    val clip = Modifier.size(w.dp, h.dp).clip(RoundedCornerShape(20.dp))
    val tapped =
        if (onLongPress == null) {
            Modifier.tapClickable(
                id = "box_pictures.box_picture",
                kind = ControlKind.LEAVE,
                label = photo.file.name,
                contentDescription = caption,
                role = Role.Image,
                onClick = openInViewer,
            )
        } else {
            Modifier.tapCombinedClickable(
                id = "chat.photo",
                kind = ControlKind.LEAVE,
                label = photo.file.name,
                contentDescription = caption,
                role = Role.Image,
                onLongClick = onLongPress,
                onClick = openInViewer,
            )
        }
    // Clip comes before the click modifiers, so the touch ripple is cut to the rounded corners.
    Box(modifier = clip.then(tapped).semantics { contentDescription = described }, contentAlignment = Alignment.TopStart) {
        // Crop fills w by h. Those keep the bitmap's aspect apart from flooring, so at most a
        // fraction of a dp is trimmed.
        Image(
            bitmap = photo.bitmap.asImageBitmap(),
            contentDescription = null,
            modifier = Modifier.size(w.dp, h.dp),
            contentScale = ContentScale.Crop,
        )
    }
}

/**
 * Width and height in dp for a bitmap of [pixelsW] by [pixelsH] at [density] pixels per dp.
 *
 * Both sides are cut by the same factor so the longer one is at most [MAX_SIDE]; `min(1, ...)`
 * keeps a smaller image at its own size instead of enlarging it. Empty sizes or a non-positive
 * density give zero by zero.
 */
private fun fit(pixelsW: Int, pixelsH: Int, density: Float): Pair<Float, Float> {
    // Also keeps maxOf(w, h) above zero for the division below.
    if (pixelsW <= 0 || pixelsH <= 0 || density <= 0f) return 0f to 0f
    val w = pixelsW / density
    val h = pixelsH / density
    // For example, 1080x720 px at density 2.5 gives 432x288 dp. The scale is 220/432, which yields
    // 220x146 after floor.
    val scale = min(1f, MAX_SIDE / maxOf(w, h))
    return floor(w * scale) to floor(h * scale)
}
