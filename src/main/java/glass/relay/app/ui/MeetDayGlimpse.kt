/*
 * Draws a read-only day timeline as a column of rows, each with a clock column of one shared width
 * on the left and the line's content on the right. DayGlimpseView measures the strings from
 * clock.widest(true) once per clock and density to fix that width, then walks glimpse.lines(all)
 * and keys each row by its line id. GlimpseContent picks a layout from the row type and, for item
 * rows, the item type. A photo run becomes up to four GlimpseThumb tiles, and each tile loads its
 * bitmap through glimpseFrame on the IO dispatcher, showing icons until the bitmap arrives.
 */
package glass.relay.app.ui

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.MediaMetadataRetriever
import android.text.format.DateFormat
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.outlined.Image
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import glass.relay.app.R
import glass.relay.bridge.day.DayClock
import glass.relay.bridge.day.DayTimeline
import glass.relay.bridge.meet.DayGlimpse
import java.io.File
import kotlin.math.min
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * A read-only column of the day's lines, each led by its clock time: photo
 * thumbnails, plans, notes, moments and the now-line.
 *
 * @param glimpse the lines to draw
 * @param all passed to [DayGlimpse.lines]
 * @param album the directory holding the photo files
 */
@Composable
fun DayGlimpseView(
    glimpse: DayGlimpse,
    all: Boolean,
    album: File,
) {
    val context = LocalContext.current
    val locale = LocalConfiguration.current.locales[0]
    // The clock is rebuilt only when the first configured locale changes, and the 24-hour setting
    // is read at that time.
    val clock = remember(locale) {
        DayClock(locale, DateFormat.is24HourFormat(context))
    }
    val measurer = rememberTextMeasurer()
    val density = LocalDensity.current
    // Measured, not estimated: the time column leading every line is as wide as
    // its widest clock string.
    val column = remember(clock, density) {
        // The strings are measured in SemiBold, the heavier of the two weights the rows use. The
        // pixel maximum is then turned into dp, so every row's time fits in the same column.
        density.run {
            clock.widest(true)
                .maxOf { text ->
                    measurer.measure(
                        text,
                        RelayType.time.copy(fontWeight = FontWeight.SemiBold),
                    ).size.width
                }
                .toDp()
        }
    }

    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // Keying by line id keeps each row's composition state, such as a thumbnail's loaded
        // bitmap, with its line when lines are added or removed around it.
        glimpse.lines(all).forEach { line ->
            key(line.id) {
                // The now-line is drawn stronger than the other lines.
                val isNow = line.row is DayTimeline.Row.Now
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(vertical = 8.dp),
                    horizontalArrangement = Arrangement.spacedBy(16.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // An empty clock is replaced by a space, so the row still keeps one line of
                    // time-text height and its content starts at the same offset.
                    Text(
                        text = line.clock.ifEmpty { " " },
                        modifier = Modifier
                            .width(column)
                            .padding(top = 3.dp),
                        color = if (isNow) Palette.ink else Palette.inkMid,
                        maxLines = 1,
                        style = RelayType.time.copy(
                            fontWeight = if (isNow) {
                                FontWeight.SemiBold
                            } else {
                                FontWeight.Medium
                            },
                        ),
                    )
                    // The weight gives the content whatever width remains after the clock column
                    // and the 16dp gap.
                    Box(Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
                        GlimpseContent(line = line, album = album)
                    }
                }
            }
        }
    }
}

/** One line's content — a run's thumbnails, a plan stripe, a note's title or body. */
@Composable
private fun GlimpseContent(line: DayGlimpse.Line, album: File) {
    // Unread rows and gaps add nothing here, but the outer row still draws their clock text and
    // vertical padding.
    when (val row = line.row) {
        is DayTimeline.Row.Now -> Row(
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                text = stringResource(R.string.day_now),
                color = Palette.ink,
                maxLines = 1,
                style = RelayType.meta.copy(fontWeight = FontWeight.Medium),
            )
            // The 1dp rule takes all the width left after the label.
            Box(
                Modifier
                    .weight(1f)
                    .height(1.dp)
                    .background(Palette.line),
            )
        }

        is DayTimeline.Row.Unread -> Unit

        is DayTimeline.Row.Of -> when (val item = row.item) {

            is DayTimeline.Item.OfPlan -> Row(
                modifier = Modifier.height(IntrinsicSize.Min),
                verticalAlignment = Alignment.Top,
            ) {
                // The parent's IntrinsicSize.Min height is what lets fillMaxHeight stretch this
                // 3dp stripe to exactly the title's height.
                Box(
                    Modifier
                        .width(3.dp)
                        .fillMaxHeight()
                        .clip(CircleShape)
                        .background(Palette.tints[item.plan.event.color.index]),
                )
                Text(
                    text = item.plan.event.title,
                    modifier = Modifier.padding(start = 12.dp),
                    color = Palette.ink,
                    style = RelayType.rowTitle,
                )
            }

            is DayTimeline.Item.OfNote -> Text(
                text = item.note.title.ifEmpty { item.note.body },
                color = Palette.ink,
                style = RelayType.body,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )

            is DayTimeline.Item.OfMoment -> Text(
                text = item.moment.moment.title,
                color = Palette.ink,
                style = RelayType.rowTitle,
            )

            is DayTimeline.Item.OfPhotos -> Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // At most four thumbnails per run.
                item.run.photos.take(4).forEach { photo ->
                    key(photo.id) {
                        // The photo id serves as the file name inside the album directory.
                        GlimpseThumb(file = File(album, photo.id), isVideo = photo.isVideo)
                    }
                }
            }

            // A gap draws nothing.
            is DayTimeline.Item.OfGap -> Unit
        }
    }
}

/**
 * One thumbnail, decoded off the main thread: a photo, or a video's poster
 * frame, scaled to the thumbnail's pixel size. Until a frame is there, a photo
 * shows a placeholder icon and a video shows only its play icon.
 */
@Composable
private fun GlimpseThumb(file: File, isVideo: Boolean) {
    // Decode budget in pixels for a THUMB dp square at the current density.
    val density = LocalDensity.current
    // For example, at density 2.625 a 48dp square is 126 px, and that value becomes the decode
    // budget.
    val px = with(density) { THUMB.dp.roundToPx() }
    // The state starts as null and reloads when file or isVideo changes. The slow decode runs off
    // the main thread, and the result lands back in state.
    val bitmap by produceState<Bitmap?>(null, file, isVideo) {
        value = withContext(Dispatchers.IO) { glimpseFrame(file, isVideo, px) }
    }
    // This label goes on the tile's semantics, so the tile is announced once, and the inner image
    // and icons pass null.
    val swatch = stringResource(
        if (isVideo) R.string.photos_video else R.string.photos_photo,
    )
    Box(
        Modifier
            .size(THUMB.dp)
            .clip(RoundedCornerShape(12.dp))
            .background(Palette.lift)
            .semantics {
                this.contentDescription = swatch
            },
        contentAlignment = Alignment.Center,
    ) {
        // The delegated state is read once into a local, so the null check and both later uses see
        // the same bitmap.
        val frame = bitmap
        if (frame != null) {
            Image(
                bitmap = frame.asImageBitmap(),
                contentDescription = null, // the Box's semantics names it
                contentScale = ContentScale.Crop,
                modifier = Modifier.fillMaxSize(),
            )
        } else if (!isVideo) {
            Icon(
                imageVector = Icons.Outlined.Image,
                contentDescription = null,
                tint = Palette.inkDim,
                modifier = Modifier.size(18.dp),
            )
        }
        // With a frame, the white play icon sits in the bottom-start corner over the picture;
        // without one, a dimmed icon is centred and is the tile's only mark.
        if (isVideo) {
            // The play stamp over the frame, or alone while no frame is there.
            Icon(
                imageVector = Icons.Filled.PlayArrow,
                contentDescription = null,
                tint = if (frame != null) Color.White else Palette.inkDim,
                modifier = Modifier
                    .align(if (frame != null) Alignment.BottomStart else Alignment.Center)
                    .padding(4.dp)
                    .size(16.dp),
            )
        }
    }
}

/**
 * Thumbnail edge in dp, used both for layout size and for the pixel decode budget.
 */
private const val THUMB = 48

/**
 * Decodes the thumbnail for [GlimpseThumb]: a photo is sampled down by powers
 * of two while its smaller side stays at least [px]; a video gives its frame
 * at time 0, read with OPTION_CLOSEST_SYNC and scaled to [px]. Null on any
 * failure.
 */
internal fun glimpseFrame(file: File, isVideo: Boolean, px: Int): Bitmap? =
    try {
        if (isVideo) {
            // The retriever is released in the finally block whether setDataSource or frame
            // extraction succeeds or throws.
            val meta = MediaMetadataRetriever()
            try {
                meta.setDataSource(file.path)
                // The platform scales the frame to fit within px by px while keeping its aspect
                // ratio, and takes the sync frame nearest time zero.
                meta.getScaledFrameAtTime(
                    0L,
                    MediaMetadataRetriever.OPTION_CLOSEST_SYNC,
                    px,
                    px,
                )
            } finally {
                meta.release()
            }
        } else {
            // This first pass reads only the image header to fill outWidth and outHeight, without
            // allocating pixels.
            val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            BitmapFactory.decodeFile(file.path, bounds)
            var sample = 1
            // Doubling stops before the smaller side would drop below px. For example, a 4000x3000
            // photo with px 126 checks 1500, 750, 375 and 187, all of which pass, then 93, which
            // fails. That gives sample 16 and a decode of about 250x187. If the header could not
            // be read, the sizes are negative and sample stays 1.
            while (min(bounds.outWidth, bounds.outHeight) / (sample * 2) >= px) sample *= 2
            // The second pass decodes the pixels at 1/sample of each side.
            BitmapFactory.decodeFile(
                file.path,
                BitmapFactory.Options().apply { inSampleSize = sample },
            )
        }
    } catch (_: Exception) {
        // Any exception, such as an unreadable file or a failed retriever, yields null, and the
        // tile keeps its placeholder.
        null
    }
