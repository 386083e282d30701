package glass.relay.app.ui

import android.Manifest
import android.text.format.DateFormat
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import glass.relay.app.R
import glass.relay.app.RelayApplication
import glass.relay.app.attach.AttachmentQueue
import glass.relay.app.glasses.GallerySaves
import glass.relay.app.telemetry.TrackAlert
import glass.relay.app.telemetry.TrackedTextButton
import glass.relay.app.telemetry.rememberTrackedLauncher
import glass.relay.bridge.attach.AttachmentCaps
import glass.relay.bridge.day.BoxMediaEntry
import glass.relay.bridge.day.DayClock
import glass.relay.bridge.day.GallerySaved
import glass.relay.bridge.day.GlassesCopyCard
import glass.relay.bridge.day.PhotoRoll
import glass.relay.bridge.glasses.ImportState
import glass.relay.bridge.steer.ControlKind
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

private val GAP = 1.dp

/** Photo grid of the album and the glasses' box, with selection actions, a viewer and a delete dialog. */
@Composable
fun PhotosScreen(
    queue: AttachmentQueue?,
    onOpenRelay: () -> Unit,
    onBack: () -> Unit,
) {
    val context = LocalContext.current
    val view = LocalView.current
    val app = context.applicationContext as? RelayApplication
    val locale = LocalConfiguration.current.locales[0]
    val is24Hour = DateFormat.is24HourFormat(context)
    // The clock is rebuilt only when the locale or the 24-hour setting changes.
    val clock = remember(locale, is24Hour) {
        DayClock(locale, is24Hour)
    }
    val scope = rememberCoroutineScope()
    val imports = app?.imports?.state?.collectAsState()?.value
    val glassesLinked = app?.glasses?.status?.collectAsState()?.value?.connected == true
    // Bumped to re-read the album and the box.
    var albumTick by remember { mutableIntStateOf(0) }
    val album = app?.imports?.album
    // Null means the album has not been read yet, which is different from an empty album. A
    // missing directory reads as an empty list. The read runs again when the import state changes
    // or albumTick is bumped.
    val photos by produceState<List<File>?>(null, imports, albumTick) {
        value = withContext(Dispatchers.IO) { album?.listFiles()?.toList().orEmpty() }
    }
    // Lists the box's media off the main thread, unless a copy is running.
    val copying = imports is ImportState.Copying || imports is ImportState.Starting
    var box by remember { mutableStateOf<List<BoxMediaEntry>>(emptyList()) }
    LaunchedEffect(copying, albumTick) {
        // The box is not listed while a copy is starting or running. When `copying` flips back to
        // false, the effect runs again and refreshes the box.
        if (copying || app == null) return@LaunchedEffect
        // A null listing keeps the previous box contents instead of clearing the grid.
        val listed = withContext(Dispatchers.IO) { app.boxEntries() }
        if (listed != null) box = listed
    }
    // Files are keyed by name, so two files with the same name keep only the last one. The same
    // names are passed in when the box items are built.
    val files = remember(photos) { photos.orEmpty().associateBy { it.name } }
    val roll = remember(photos, box, locale) {
        PhotoRoll(
            items = photos.orEmpty().map { PhotoRoll.Item.album(it.name) } +
                BoxMediaEntry.rollItems(box, files.keys),
            locale = locale,
        )
    }
    // Only the column count is saved, so the grid width survives recreation. The selected items
    // are not saved.
    var across by rememberSaveable { mutableIntStateOf(PhotoRoll.Columns.STANDARD.across) }
    val columns = PhotoRoll.Columns.stored(across)
    var viewer by remember { mutableStateOf<MediaViewerOpen?>(null) }
    var selecting by rememberSaveable { mutableStateOf(false) }
    var selection by remember { mutableStateOf(PhotoRoll.Selection()) }
    // Drops selected items the roll no longer holds.
    LaunchedEffect(roll) { selection = selection.keep(roll) }
    var confirmDelete by remember { mutableStateOf(false) }
    val asked = queue?.state?.collectAsState()?.value?.pending?.size ?: 0
    // Saved names are re-read whenever the photo list changes or albumTick is bumped.
    val saved by produceState(emptySet<String>(), photos, albumTick) {
        value = withContext(Dispatchers.IO) { album?.list()?.toSet().orEmpty() }
    }
    var askedOnOpen by remember { mutableStateOf(GallerySaves.savesNew(context)) }
    var declined by remember { mutableStateOf(GallerySaves.refused(context)) }
    val autoSave = PhotoRoll.AutoSave(askedOnOpen, declined)
    val hasUnsaved = GallerySaved.unsaved(photos.orEmpty().map { it.name }, saved).isNotEmpty()
    // What to do once the permission answer arrives.
    var pendingSave by remember { mutableStateOf<String?>(null) }

    // Each finished save bumps albumTick, which refreshes the album, the box and the saved set.
    fun saveAll() = saveImports(album, scope, context, view) { albumTick++ }

    val ask = rememberTrackedLauncher(
        "picker.permission.photos_save",
        ActivityResultContracts.RequestPermission(),
    ) { granted ->
        GallerySaves.answered(context, granted)
        declined = !granted
        // The pending action is read and cleared before acting on it. A later permission answer
        // then cannot repeat the save.
        val after = pendingSave
        pendingSave = null
        if (after == "all") {
            // A denial after a save-all request sends the user to the app settings instead of
            // saving.
            if (granted) saveAll()
            else openAppSettings(context)
        }
    }

    val state = imports?.let { GlassesCopyCard.of(it, glassesLinked, null) }
    // Progress is 0 unless a copy is running.
    val progress = (imports as? ImportState.Copying)?.percent ?: 0
    val headerHeight = 52.dp

    Box(Modifier.fillMaxSize().background(Palette.ground)) {
        Column(Modifier.fillMaxSize()) {
            Box(Modifier.weight(1f).fillMaxWidth()) {
                val foot: @Composable () -> Unit = {
                    PhotosFoot(state, progress, autoSave, app, context)
                }
                when {
                    // Nothing is drawn until the first album read finishes, so an empty state
                    // never shows before the photos load.
                    photos == null -> {}
                    roll.items.isEmpty() -> Column(Modifier.fillMaxSize()) {
                        // This spacer reserves the floating header's height so the empty state is
                        // not drawn under it.
                        Spacer(Modifier.height(headerHeight))
                        Box(Modifier.weight(1f).fillMaxWidth(), Alignment.Center) {
                            EmptyState(Glyph.photos, R.string.empty_no_photos)
                        }
                        foot()
                    }
                    else -> RollGrid(
                        app,
                        roll,
                        files,
                        columns,
                        headerHeight,
                        clock,
                        selecting,
                        selection,
                        foot,
                        { across = it.across },
                    ) { item ->
                        if (selecting) selection = selection.tapping(item, roll)
                        else viewer = roll.viewing(item)
                    }
                }
            }
            if (selecting) {
                ActionBar(
                    selection.allows(PhotoRoll.Selection.Act.Share, roll),
                    queue != null &&
                        selection.allows(PhotoRoll.Selection.Act.Ask, roll, AttachmentCaps.room(asked)),
                    selection.allows(PhotoRoll.Selection.Act.Delete, roll),
                    { shareChosen(context, selection.items(roll), files) },
                    {
                        askChosen(queue, context, scope, selection.items(roll), files, onOpenRelay) {
                            selection = selection.cleared()
                            selecting = false
                        }
                    },
                    { confirmDelete = true },
                )
            }
        }
        // The header is drawn after the column in the same Box, so it floats over the grid.
        FloatingHeader(
            headerHeight,
            selecting,
            selection,
            roll.items.isNotEmpty(),
            onBack,
            { selecting = true },
            {
                selecting = false
                selection = selection.cleared()
            },
        ) {
            SaveActions(autoSave, hasUnsaved, onSavesNew = { askedOnOpen = it }) {
                pendingSave = "all"
                ask.launch(Manifest.permission.WRITE_EXTERNAL_STORAGE)
            }
        }
        viewer?.let { open ->
            MediaViewer(
                "cover.photos.viewer",
                open,
                files,
                queue,
                onOpenRelay,
                { albumTick++ },
            ) { viewer = null }
        }
        if (confirmDelete) {
            // The selection is captured when the dialog is composed. Deletion acts on this
            // snapshot.
            val chosen = selection.items(roll)
            TrackAlert("alert.photos.delete")
            AlertDialog(
                onDismissRequest = { confirmDelete = false },
                confirmButton = {
                    TrackedTextButton("photos.delete", ControlKind.DELETE, {
                        confirmDelete = false
                        // Files are deleted off the main thread. Selection and mode are reset
                        // afterwards in the composition's scope, and albumTick is bumped so the
                        // album and the box are read again.
                        scope.launch {
                            withContext(Dispatchers.IO) { deleteChosen(chosen, album, files) }
                            selection = selection.cleared()
                            selecting = false
                            albumTick++
                        }
                    }) { Text(stringResource(R.string.photos_delete)) }
                },
                dismissButton = {
                    TrackedTextButton("photos.delete_cancel", ControlKind.GO, { confirmDelete = false }) {
                        Text(stringResource(android.R.string.cancel))
                    }
                },
                text = {
                    Text(
                        deleteWords(PhotoRoll.deleteQuestion(chosen)),
                        color = Palette.ink,
                        style = RelayType.body,
                    )
                },
                containerColor = Palette.raised,
            )
        }
    }
}
