package glass.relay.app.ui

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
import glass.relay.app.RelayApplication
import glass.relay.app.telemetry.tapClickable
import glass.relay.app.telemetry.tapCombinedClickable
import glass.relay.bridge.conversation.ChatPicture
import glass.relay.bridge.conversation.SaidPhoto
import glass.relay.bridge.steer.ControlKind
import kotlin.math.floor
import kotlin.math.min
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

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
                surface = "box_pictures.box_picture",
                kind = ControlKind.LEAVE,
                label = photo.file.name,
                contentDescription = caption,
                role = Role.Image,
                onClick = openInViewer,
            )
        } else {
            Modifier.tapCombinedClickable(
                surface = "chat.photo",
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
