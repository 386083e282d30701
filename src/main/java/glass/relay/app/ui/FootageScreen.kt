/*
 * Shows the box's clips as a grid and, once one is picked, swaps in a detail view with a player
 * above the clip's shots. FootageScreen loads a Listing off the main thread with produceState,
 * keeps the picked clip's id in saveable state, and renders FootageDetail instead of the grid
 * while that id matches a loaded item. FootageCell and Poster draw each grid entry, with Poster
 * fetching a still in the background. FootageDetail loads the shots and the playback address
 * separately and keeps the VideoView it creates, so a ShotRow tap can seek it. The four suspend
 * helpers at the end each build a loader object and invoke it with the calling coroutine scope.
 */
package glass.relay.app.ui

import android.graphics.Bitmap
import android.net.Uri
import android.widget.MediaController
import android.widget.VideoView
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.GraphicEq
import androidx.compose.material.icons.outlined.Movie
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import glass.relay.app.R
import glass.relay.app.RelayApplication
import glass.relay.app.telemetry.tapClickable
import glass.relay.bridge.day.Footage
import glass.relay.bridge.steer.ControlKind
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Footage, as a grid of clips.
 *
 * Each cell shows the clip's still (or an icon) named underneath with its
 * summary.  Tap opens the clip: a player above the list of its shots.
 */
@Composable
fun FootageScreen(onBack: () -> Unit) {
    val context = LocalContext.current
    // Null unless the application context is a RelayApplication; the null is passed on to the
    // loaders and cells rather than stopping the screen.
    val application = context.applicationContext as? RelayApplication

    // The open clip, by its stable id; survives rotation.
    val openID = rememberSaveable { mutableStateOf<Long?>(null) }

    // Starts as Loading and runs the load once per application key on Dispatchers.IO; whatever
    // Listing comes back replaces the state.
    val listing by produceState<Listing>(Listing.Loading, application) {
        value = withContext(Dispatchers.IO) { loadListing(application) }
    }

    val currentOpen = openID.value
    // The open clip is resolved only against loaded items, so while the listing is Loading, or if
    // the saved id is absent from it, the grid shows even though openID keeps its value; e.g.
    // after rotation a saved id of 42 reopens the detail once the reloaded listing contains 42.
    val opened = (listing as? Listing.Items)
        ?.items
        ?.firstOrNull { it.id == currentOpen }

    // The early return replaces the whole grid; the detail's back action clears the id, so on the
    // next composition opened is null and the grid comes back.
    if (opened != null) {
        FootageDetail(application, opened) { openID.value = null }
        return
    }

    Column(
        Modifier
            .fillMaxSize()
            .background(Palette.ground),
    ) {
        PushedBar(stringResource(R.string.footage_title), onBack)

        listing.let { current ->
            when (current) {
                // Nothing is drawn under the bar until the load finishes.
                Listing.Loading -> Unit // the paper, for the moment it takes
                // Each non-grid state takes the remaining height with weight(1f), so its
                // EmptyState centres in the space below the bar.
                Listing.Offline -> Box(
                    Modifier.weight(1f).fillMaxWidth(),
                    contentAlignment = Alignment.Center,
                ) { EmptyState(Icons.Outlined.Movie, R.string.ask_not_connected) }
                Listing.Refused -> Box(
                    Modifier.weight(1f).fillMaxWidth(),
                    contentAlignment = Alignment.Center,
                ) {
                    EmptyState(Icons.Outlined.Movie, R.string.footage_no_answer)
                }
                is Listing.Items -> if (current.items.isEmpty()) {
                    Box(
                        Modifier.weight(1f).fillMaxWidth(),
                        contentAlignment = Alignment.Center,
                    ) { EmptyState(Icons.Outlined.Movie, R.string.footage_nothing_filed) }
                } else {
                    val items = current.items
                    // Adaptive(148.dp) fits as many columns of at least 148dp as the width allows;
                    // on a 360dp width, 328dp remain after padding, and (328 + 8) / (148 + 8)
                    // rounds down to two columns.
                    LazyVerticalGrid(
                        columns = GridCells.Adaptive(148.dp),
                        modifier = Modifier.weight(1f).fillMaxWidth(),
                        contentPadding = PaddingValues(16.dp),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalArrangement = Arrangement.spacedBy(16.dp),
                    ) {
                        // Keying by id keeps each cell's state with its clip when the list
                        // changes; ids must be unique, since lazy layouts reject duplicate keys.
                        items(items.size, key = { items[it].id }) { index ->
                            FootageCell(application, items[index]) {
                                // Only the id is stored, so the choice can be saved across
                                // rotation and matched again against a fresh listing.
                                openID.value = items[index].id
                            }
                        }
                    }
                }
            }
        }
    }
}

@Composable
internal fun FootageCell(
    application: RelayApplication?,
    item: Footage.Item,
    onClick: () -> Unit,
) {
    Column(
        Modifier
            .clip(RoundedCornerShape(10.dp))
            .tapClickable(
                id = "footage.footage_cell",
                kind = ControlKind.GO,
                item = item.id.toString(),
                role = Role.Button,
                onClick = onClick,
            ),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // The fixed 16:9 box keeps cells aligned whether a still, an icon or nothing has loaded
        // yet.
        Poster(
            application, item,
            Modifier.fillMaxWidth().aspectRatio(16f / 9f),
        )
        Text(
            item.name,
            color = Palette.ink,
            style = RelayType.body,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        val detail = summaryLine(item)
        // The second row is dropped when the summary yields no text.
        if (detail.isNotEmpty()) {
            Text(
                detail,
                color = Palette.inkMid,
                style = RelayType.body,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
}

@Composable
private fun summaryLine(item: Footage.Item): String {
    val summary = Footage.summary(item)
    // Not-searchable wins over any shot count, and zero shots gives no tail at all.
    val tail = when {
        summary.notSearchable -> stringResource(R.string.footage_not_searchable)
        summary.shots > 0 -> pluralStringResource(
            R.plurals.footage_shots, summary.shots, summary.shots,
        )
        else -> null
    }
    // Null parts are dropped before joining with a middle dot, so when both are null the result is
    // empty, which FootageCell checks for.
    return listOfNotNull(summary.timecode, tail).joinToString(" \u00B7 ")
}

@Composable
private fun Poster(
    application: RelayApplication?,
    item: Footage.Item,
    modifier: Modifier,
) {
    // Keyed on item.id, so when a cell is reused for another clip the state restarts from null and
    // loads again; audio items and a null application never load and keep the placeholder.
    val still by produceState<Bitmap?>(null, item.id) {
        if (!item.isAudio && application != null) {
            value = withContext(Dispatchers.IO) { loadStill(application, item) }
        }
    }
    Box(
        modifier.clip(RoundedCornerShape(10.dp)).background(Palette.surface),
        contentAlignment = Alignment.Center,
    ) {
        // Audio always shows its own icon; other clips show the still once loaded, and the movie
        // icon while loading or when loadStill returns null.
        if (item.isAudio) {
            Icon(
                Icons.Outlined.GraphicEq, contentDescription = null,
                tint = Palette.inkMid, modifier = Modifier.size(24.dp),
            )
        } else if (still != null) {
            // A delegated property cannot be smart-cast, so the null check above is followed by !!
            // here.
            Image(
                still!!.asImageBitmap(), contentDescription = null,
                modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Fit,
            )
        } else {
            Icon(
                Icons.Outlined.Movie, contentDescription = null,
                tint = Palette.inkDim, modifier = Modifier.size(22.dp),
            )
        }
    }
}

/** One clip: the player, then its shots. */
@Composable
private fun FootageDetail(
    application: RelayApplication?,
    item: Footage.Item,
    onBack: () -> Unit,
) {
    // While the detail is shown, system back closes the clip instead of leaving the screen.
    BackHandler(onBack = onBack)

    // Shots and playback address load independently, both restarting per item.id; the application,
    // null or not, is handed to the loader.
    val detail by produceState<Footage.Detail?>(null, item.id) {
        value = withContext(Dispatchers.IO) { loadDetail(application, item) }
    }
    val url by produceState<String?>(null, item.id) {
        // Images have no address to fetch, so url stays null and no player is built.
        if (!item.isImage) {
            value = withContext(Dispatchers.IO) { loadUrl(application, item) }
        }
    }

    // A shot row's timecode brings the player to its moment.
    val player = remember { mutableStateOf<VideoView?>(null) }
    // The highlight is matched by start time, so shots sharing a startMS highlight together.
    val activeShot = remember { mutableStateOf<Long?>(null) }

    Column(
        Modifier
            .fillMaxSize()
            .background(Palette.ground),
    ) {
        PushedBar(item.name, onBack)

        if (item.isImage) {
            // Images load their still again, shown larger; with a null application nothing
            // appears.
            val still by produceState<Bitmap?>(null, item.id) {
                if (application != null) {
                    value = withContext(Dispatchers.IO) { loadStill(application, item) }
                }
            }
            still?.let {
                Image(
                    it.asImageBitmap(), contentDescription = null,
                    modifier = Modifier.fillMaxWidth().height(320.dp),
                    contentScale = ContentScale.Fit,
                )
            }
        } else {
            val source = url
            if (source != null) {
                // The factory runs once per view, so the source is fixed at creation; playback
                // starts itself once the media is prepared, and the view is kept in player so shot
                // taps can seek it. Audio gets a 100dp strip, video 240dp.
                AndroidView(
                    factory = { ctx ->
                        VideoView(ctx).also { videoView ->
                            videoView.setVideoURI(Uri.parse(source))
                            // Anchoring the controller to the video view places its controls over
                            // the player.
                            videoView.setMediaController(MediaController(ctx).also {
                                it.setAnchorView(videoView)
                            })
                            videoView.setOnPreparedListener { videoView.start() }
                            player.value = videoView
                        }
                    },
                    modifier = Modifier.fillMaxWidth().height(if (item.isAudio) 100.dp else 240.dp),
                    onRelease = { it.stopPlayback() },
                )
            }
        }

        val d = detail
        when {
            // Shots not loaded yet: nothing is drawn below the player.
            d == null -> Unit
            d.shots.isEmpty() -> Box(
                Modifier.weight(1f).fillMaxWidth(),
                contentAlignment = Alignment.Center,
            ) {
                // An indexed clip with no shots reads as nothing found; an unindexed one as not
                // read yet.
                EmptyState(
                    Icons.Outlined.Search,
                    if (item.indexed) R.string.footage_nothing_found
                    else R.string.empty_not_read_yet,
                )
            }
            else -> LazyColumn(
                Modifier.weight(1f).fillMaxWidth(),
            ) {
                items(d.shots.size) { index ->
                    ShotRow(
                        shot = d.shots[index],
                        active = activeShot.value == d.shots[index].startMS,
                    ) {
                        // The row is highlighted even when no player exists (an image, or an
                        // address not yet loaded); only then is seeking skipped.
                        activeShot.value = d.shots[index].startMS
                        player.value?.let {
                            // seekTo takes Int milliseconds, so the Long start is narrowed; values
                            // fit for positions under about 24.8 days. start() resumes playback if
                            // it was paused.
                            it.seekTo(d.shots[index].startMS.toInt())
                            it.start()
                        }
                    }
                }
            }
        }
    }
}

@Composable
internal fun ShotRow(shot: Footage.Shot, active: Boolean, onClick: () -> Unit) {
    Row(
        Modifier
            .fillMaxWidth()
            .background(if (active) Palette.raised else Palette.ground)
            .tapClickable(
                id = "footage.shot",
                kind = ControlKind.SET,
                item = shot.startMS.toString(),
                role = Role.Button,
                onClick = onClick,
            )
            .heightIn(min = 44.dp)
            .padding(horizontal = 20.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // A fixed 52dp width lines the timecodes up in one column.
        Text(
            Footage.timecode(shot.start),
            color = Palette.inkMid,
            style = RelayType.time,
            modifier = Modifier.width(52.dp),
        )
        // The line pairs text with a kind: no line shows a dash, SEEN wraps the text in the
        // footage_seen format in mid ink, and any other kind shows the text as is in full ink.
        when (val line = shot.line) {
            null -> Text("\u2014", color = Palette.inkDim, style = RelayType.body,
                modifier = Modifier.weight(1f))
            else -> if (line.second == Footage.Shot.Kind.SEEN) {
                Text(
                    stringResource(R.string.footage_seen, line.first),
                    color = Palette.inkMid,
                    style = RelayType.body,
                    modifier = Modifier.weight(1f),
                )
            } else {
                Text(line.first, color = Palette.ink, style = RelayType.body,
                    modifier = Modifier.weight(1f))
            }
        }
    }
}

/** The box's list of clips. */
private suspend fun CoroutineScope.loadListing(app: RelayApplication?): Listing = FootageListingLoader(app)(this)

/** One clip's shots. */
private suspend fun CoroutineScope.loadDetail(app: RelayApplication?, item: Footage.Item): Footage.Detail =
    FootageDetailLoader(app, item)(this)

/** Where the phone plays a clip from. */
private suspend fun CoroutineScope.loadUrl(app: RelayApplication?, item: Footage.Item): String? = FootageDetailUrl(app, item)(this)

/** A clip's still. */
private suspend fun CoroutineScope.loadStill(app: RelayApplication, item: Footage.Item): Bitmap? = FootageDetailStill(app, item)(this)
