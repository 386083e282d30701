/*
 * Runs the viewer for one opened output. ViewerScreen keeps all viewing state in remembered
 * Compose state and works out the shown output, version and player from it on every recomposition.
 * It hands most of that state to ViewerStageContent for the stage, while ViewerTop, the note field
 * and the two sheets trigger actions. Actions go out through hub.workAct, and their callbacks
 * report failures as a timed notice. sendViewing tells the box what is on screen, paced by
 * ViewingPace, with at most one held send in heldViewing. retry fetches the output through an
 * OutputReader, and openFromFolder, strokeEnded and tappedAt turn folder taps and marking gestures
 * into stage changes and note anchors.
 */
package glass.relay.app.viewer

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.speech.SpeechRecognizer
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.Draw
import androidx.compose.material.icons.outlined.MoreVert
import androidx.compose.material.icons.outlined.PostAdd
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.DialogWindowProvider
import glass.relay.app.R
import glass.relay.app.RelayApplication
import glass.relay.app.conversation.ConversationHub
import glass.relay.app.openlink.LinkPlaces
import glass.relay.app.telemetry.TrackedLauncher
import glass.relay.app.telemetry.rememberTrackedLauncher
import glass.relay.app.telemetry.tapClickable
import glass.relay.app.ui.Palette
import glass.relay.app.ui.RelayType
import glass.relay.app.ui.openAttachment
import glass.relay.bridge.diagnostics.AppAct
import glass.relay.bridge.diagnostics.AppJournal
import glass.relay.bridge.steer.ControlKind
import glass.relay.bridge.viewer.BoxOutputDoor
import glass.relay.bridge.viewer.FolderPlace
import glass.relay.bridge.viewer.FolderRow
import glass.relay.bridge.viewer.OutputFault
import glass.relay.bridge.viewer.OutputFile
import glass.relay.bridge.viewer.OutputReader
import glass.relay.bridge.viewer.Viewer
import glass.relay.bridge.viewer.ViewerFolder
import glass.relay.bridge.viewer.ViewerJournal
import glass.relay.bridge.viewer.ViewerKind
import glass.relay.bridge.viewer.ViewerNotes
import glass.relay.bridge.viewer.ViewerPlace
import glass.relay.bridge.viewer.ViewerPlayer
import glass.relay.bridge.viewer.ViewerSentence
import glass.relay.bridge.viewer.ViewerTitle
import glass.relay.bridge.viewer.ViewingPace
import glass.relay.bridge.viewer.WorkVersion
import glass.relay.bridge.work.WorkAct
import glass.relay.bridge.work.WorkAnchor
import glass.relay.bridge.work.WorkDraft
import glass.relay.bridge.work.WorkLinkFailure
import glass.relay.bridge.work.WorkNote
import glass.relay.bridge.work.WorkOutput
import glass.relay.bridge.work.WorkResult
import glass.relay.bridge.work.WorkSession
import java.io.File
import kotlin.coroutines.resume
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext

/**
 * The viewer for one opened output: the bar (title, version, marking, notes, menu), the stage
 * with the player the output calls for, the note field while a mark is written, and the versions
 * and notes sheets. Everything it fetches goes through the box door.
 */
@Composable
internal fun ViewerScreen(open: OutputViewer.Open, onClose: () -> Unit) {
    // The context is used to find the application, read strings, start intents and reach the cache
    // directory.
    val context = LocalContext.current
    // Keyed on the context, so the application is looked up again only if the context changes.
    val app = remember(context) { RelayApplication.from(context) }
    val hub = app.conversation
    // Every coroutine launched here is cancelled when the screen leaves composition: notice
    // timers, held viewing sends, saves and fetches.
    val scope = rememberCoroutineScope()
    // A single stage is kept for the whole screen and shared with the stage content and the
    // helpers below. It carries marking, place, drawn, failure and the mark callbacks.
    val stage = remember { ViewerStage() }
    val work = hub.work.collectAsState()
    val voice = hub.voice.collectAsState()
    val computers = app.yourAI.computers.collectAsState()

    // Stays null until retry builds a reader over the box door. readerTried records that an
    // attempt was made, even when no door was found.
    val reader = remember { mutableStateOf<OutputReader?>(null) }
    val readerTried = remember { mutableStateOf(false) }
    // The output read through the door. Once set, it wins over the board's copy when the shown
    // output is worked out.
    val fetched = remember { mutableStateOf<WorkOutput?>(null) }
    val versions = remember { mutableStateOf<List<WorkVersion>>(emptyList()) }
    val prepared = remember { mutableStateOf<ViewerPrepared?>(null) }
    // Bumped by onBack, retry and openFromFolder, and handed to the stage content so the player is
    // drawn afresh.
    val playerKey = remember { mutableIntStateOf(0) }
    val folderPlace = remember { mutableStateOf(FolderPlace()) }
    // Set only when openFromFolder opens a new file, and cleared once that open has been
    // journaled.
    val fileOpenedAt = remember { mutableStateOf<Long?>(null) }
    // Stays null until the first viewing send. While it is null, paced place updates are skipped.
    val pace = remember { mutableStateOf<ViewingPace?>(null) }
    // The paced viewing send still waiting its turn, if any. Each sendViewing call cancels it
    // first.
    val heldViewing = remember { mutableStateOf<Job?>(null) }
    // While true, the Changes player replaces the opened one. The back button clears it.
    val changes = remember { mutableStateOf(false) }
    // While true, FilmStage takes the place of the stage. WatchTest sets it and FilmStage's onDone
    // clears it.
    val film = remember { mutableStateOf(false) }
    val notice = remember { mutableStateOf<String?>(null) }
    val noticeSeq = remember { mutableIntStateOf(0) }
    // Which sheet is open: the notes tray, the versions sheet, or none.
    val sheet = remember { mutableStateOf<ViewerSheet?>(null) }
    // A non-null draft shows the note field. Each new mark replaces it with an empty, unspoken
    // draft.
    val draft = remember { mutableStateOf<ViewerNoteDraft?>(null) }
    // Marks the note field busy while addNote runs. sending plays the same role for the tray's
    // send.
    val saving = remember { mutableStateOf(false) }
    val sending = remember { mutableStateOf(false) }
    val dictation = remember { HeldDictation(app) }
    // The pending microphone question. The launcher's callback completes it with the user's answer
    // and clears it.
    val micAsk = remember { mutableStateOf<CompletableDeferred<Boolean>?>(null) }
    val micLauncher = rememberTrackedLauncher("picker.permission", ActivityResultContracts.RequestPermission()) { granted: Boolean ->
        micAsk.value?.complete(granted)
        micAsk.value = null
    }
    // The callable the callbacks below use to post a notice. It is built from the same notice
    // state that say() uses.
    val say = remember { SayRef(scope, notice, noticeSeq) }
    // Passed to addNote as the scale for the marked picture.
    val density = LocalDensity.current.density

    // As fetched, else as the board has it, else only its id until the fetch lands.
    val output = fetched.value ?: work.value.board.outputs[open.output] ?: WorkOutput(open.output)
    val shownVersion = Viewer.shown(open.version, output.version, null)
    // Null while versions are not loaded yet, or when the shown version is not in the list.
    val versionRow = versions.value.firstOrNull { it.n == shownVersion }
    val folderFile = folderPlace.value.file
    // An open folder file chooses the player. Otherwise the output and its version row decide.
    val opened = folderFile?.let(ViewerFolder::player) ?: Viewer.player(output, versionRow)
    val player = if (changes.value) ViewerPlayer.Changes else opened
    val stageKind = folderFile?.let(ViewerFolder::kind) ?: ViewerKind.of(output.kind)
    // Video, game and picture players get a black ground (see ground below), and the same flag
    // goes into the note's picture upload.
    val stageIsDark = player == ViewerPlayer.Video || player == ViewerPlayer.Game || player == ViewerPlayer.Picture
    // The notes waiting in the tray for this output, taken from the board.
    val tray = ViewerNotes.tray(output.id, work.value.board.notes)
    // Pages, games and slides take their own marking touches; the other circling players are
    // marked on the layer above them.
    val capturesOnTop = stage.marking && player.circles &&
        !(player is ViewerPlayer.Web || player == ViewerPlayer.Game || player is ViewerPlayer.Pad || player == ViewerPlayer.Slides)

    // Gives the stage the window it lives in. That is the dialog's window when hosted in a dialog,
    // otherwise the activity's window.
    val view = LocalView.current
    // Keyed on the view, so the window is looked up again only if the view changes.
    LaunchedEffect(view) {
        stage.window = (view.parent as? DialogWindowProvider)?.window ?: (context as? Activity)?.window
    }
    // Every mark the stage reports opens a fresh empty draft at that anchor, so any unsaved words
    // from an earlier mark are dropped.
    LaunchedEffect(stage) {
        stage.onMark = { anchor, at -> draft.value = ViewerNoteDraft(anchor, at, "", false) }
    }
    // Registers SnapshotClearer against the stage, keyed on the stage, so it is disposed when the
    // screen leaves.
    DisposableEffect(stage) { SnapshotClearer(stage) }
    // Registers HeldViewingDisposable with the dictation, the hub and the held send, so it is
    // disposed when the screen leaves.
    DisposableEffect(dictation) { HeldViewingDisposable(dictation, hub, heldViewing) }

    // The open is journaled once: shown, failed, or not drawn in time.
    val openedAt = remember { System.currentTimeMillis() }
    // Guards journalOpen so the open is recorded once per screen.
    val journaled = remember { mutableStateOf(false) }
    // The first outcome wins and later calls are dropped. For example, if the stage draws at 800
    // ms, "ok" is journaled with a time of 800, and the timeout firing later does nothing.
    fun journalOpen(outcome: String) {
        if (journaled.value) return
        journaled.value = true
        val now = System.currentTimeMillis()
        journal(ViewerJournal.open(output.kind, output.open?.via, now - openedAt, outcome, now))
    }
    // Runs again whenever drawn, failure or prepared changes. Failure is checked first, so a stage
    // that is both drawn and failed is journaled as failed.
    LaunchedEffect(stage.drawn, stage.failure, prepared.value) {
        when {
            stage.failure != null || prepared.value is ViewerPrepared.Failed -> journalOpen("failed")
            stage.drawn -> journalOpen("ok")
        }
    }
    // If nothing has drawn or failed by FIRST_DRAW_TIMEOUT_MS, the open counts as failed. Once an
    // outcome is recorded, this call is ignored.
    LaunchedEffect(Unit) {
        delay(ViewerJournal.FIRST_DRAW_TIMEOUT_MS)
        journalOpen("failed")
    }
    // A file opened from the folder is journaled once it draws.
    LaunchedEffect(stage.drawn, folderFile) {
        // fileOpenedAt is null unless a new folder file was opened, so this only journals opens
        // made inside the folder.
        val at = fileOpenedAt.value ?: return@LaunchedEffect
        if (!stage.drawn || folderFile == null) return@LaunchedEffect
        // Cleared before journaling, so a later redraw of the same file does not journal it twice.
        // The time reported runs from the tap to the first draw.
        fileOpenedAt.value = null
        val now = System.currentTimeMillis()
        journal(ViewerJournal.folderOpen(ViewerFolder.kind(folderFile), now - at, "ok", now))
    }

    // The box hears what is on screen: at once when it opens or marking turns, paced as the
    // place moves.
    LaunchedEffect(output.id, output.job, output.kind, shownVersion, stage.marking, folderFile) {
        sendViewing(hub, scope, pace, heldViewing, output, shownVersion, stage.marking,
            ViewerFolder.viewing(stage.place.anchor, folderFile?.path), essential = true)
    }
    // The last place sent by the paced path. Essential sends do not update it.
    val toldPlace = remember { mutableStateOf(ViewerPlace()) }
    LaunchedEffect(stage.place) {
        val place = stage.place
        // Skipped until a first send has created the pace, and skipped when the place does not
        // differ from the one last told.
        if (pace.value == null || !toldPlace.value.differs(place)) return@LaunchedEffect
        toldPlace.value = place
        sendViewing(hub, scope, pace, heldViewing, output, shownVersion, stage.marking,
            ViewerFolder.viewing(stage.place.anchor, folderFile?.path), essential = false)
    }
    // Once the fetched output and its version are known, the output is marked seen unless seen is
    // already true. A null seen counts as not seen.
    LaunchedEffect(fetched.value?.id, shownVersion) {
        val made = fetched.value ?: return@LaunchedEffect
        val version = shownVersion ?: return@LaunchedEffect
        if (made.seen != true) act(hub, ViewerNotes.seen(made.id, version))
    }
    // Notes spoken while this was open get the picture on screen.
    val pictured = remember { mutableSetOf<String>() }
    // Waits for the stage to draw, so a picture exists. Set.add returns false for an id already
    // handled, so each note gets its picture at most once while the screen is open.
    LaunchedEffect(work.value.board.notes, shownVersion, stage.drawn) {
        if (!stage.drawn) return@LaunchedEffect
        work.value.board.notes.values
            .filter { ViewerNotes.needsPicture(it, output.id, shownVersion) && pictured.add(it.id) }
            .forEach { saveNote(stage, hub, it) }
    }

    // The arguments are positional, so their order must match the ViewerStageContent constructor.
    val content = ViewerStageContent(
        stage, shownVersion, output, player, stageKind, stageIsDark, folderFile, tray, scope, app, open, hub,
        capturesOnTop, playerKey, prepared, folderPlace, reader, voice, readerTried, fetched, versions,
        fileOpenedAt, pace, heldViewing, changes, film,
    )
    // Black behind dark players; otherwise the palette's ground colour.
    val ground = if (stageIsDark) Color.Black else Palette.ground

    // imePadding lifts the note field above the keyboard while the keyboard is open.
    Column(Modifier.fillMaxSize().background(ground).systemBarsPadding().imePadding()) {
        ViewerTop(
            title = when (val title = Viewer.title(output)) {
                is ViewerTitle.Said -> title.text
                is ViewerTitle.Kind -> kindWord(title.kind)
            },
            version = Viewer.chip(shownVersion, versionRow?.change ?: output.change)?.version,
            back = when {
                // The changes view takes priority for the back label. After that comes the
                // folder's parent, shown as all files or by the folder's name.
                changes.value -> stringResource(R.string.viewer_back)
                folderPlace.value.canGoUp -> when (val back = folderPlace.value.back) {
                    FolderPlace.Back.AllFiles -> stringResource(R.string.viewer_all_files)
                    is FolderPlace.Back.Folder -> back.name
                }
                else -> null
            },
            marks = Viewer.marks(player) && shownVersion != null,
            marking = stage.marking,
            trayCount = tray.size,
            menu = Viewer.menuOnAndroid(output, versionRow, computers.value.computers, folderFile),
            onClose = onClose,
            onBack = {
                if (changes.value) changes.value = false else folderPlace.value = folderPlace.value.up()
                stage.reset()
                stage.place = ViewerPlace()
                playerKey.intValue += 1
            },
            onVersions = { sheet.value = ViewerSheet.Versions },
            onMark = {
                val on = !stage.marking
                stage.marking = on
                if (on) {
                    // Turning marking on is journaled with the output's kind.
                    journal(ViewerJournal.markStart(output.kind, System.currentTimeMillis()))
                    // Players that freeze get a still picture captured asynchronously into frozen.
                    // Marking is already on before that picture arrives.
                    if (player.freezes) scope.launch { stage.frozen = stage.picture() }
                } else {
                    // The pins stay; what marking drew goes.
                    draft.value = null
                    // Only the marking overlay is cleared here. The draft, the frozen picture, the
                    // stroke and the spot all go.
                    stage.frozen = null
                    stage.stroke = emptyList()
                    stage.spot = null
                }
            },
            onTray = { sheet.value = ViewerSheet.Tray },
            onMenu = { item ->
                menuPicked(item, context, hub, scope, output, shownVersion, folderFile, reader, work, fetched, film, say, notice, noticeSeq)
            },
        )
        // The stage takes all the height left below the bar.
        Box(Modifier.weight(1f).fillMaxWidth()) {
            // FilmStage falls back to version 1 when no version is shown.
            if (film.value) {
                FilmStage(reader.value, output, shownVersion ?: 1, onDone = { film.value = false })
            } else {
                // BoxWithConstraints gives the stage content its size constraints. Content is
                // called as an extension inside that scope.
                BoxWithConstraints(Modifier.fillMaxSize()) { with(content) { Content() } }
            }
            // Overlays the bottom of the stage, with the notice above the note field.
            Column(Modifier.align(Alignment.BottomCenter).fillMaxWidth()) {
                AnimatedVisibility(visible = notice.value != null) { NoticeBanner(notice) }
                // The note field shows only while a draft exists. Cancel and save both set the
                // draft back to null.
                draft.value?.let { writing ->
                    // Asked once per opening of the field, not on every keystroke.
                    val canDictate = remember { SpeechRecognizer.isRecognitionAvailable(context) }
                    // The place line shows the anchor rebuilt with the folder file's path, which
                    // matches what addNote saves.
                    NoteField(
                        words = writing.words,
                        onWords = { draft.value = draft.value?.copy(words = it) },
                        place = placeText(ViewerNotes.place(ViewerFolder.anchor(writing.anchor, folderFile?.path))),
                        busy = saving.value,
                        dictation = dictation,
                        showVoice = Viewer.mic(voice.value.open, canDictate) == Viewer.Mic.Dictate,
                        voiceHeld = voice.value.open,
                        onHold = {
                            scope.launch { dictation.start(voice.value.open) { askMicrophone(dictation, micLauncher, micAsk) } }
                        },
                        onRelease = {
                            scope.launch {
                                // Dictated words replace the typed ones and mark the draft as
                                // spoken. A blank result leaves the draft unchanged.
                                val said = dictation.stop()
                                if (said.isNotBlank()) draft.value = draft.value?.copy(words = said, spoken = true)
                            }
                        },
                        onSave = {
                            shownVersion?.let { version ->
                                saving.value = true
                                // Saving does nothing when no version is shown. The field closes
                                // as soon as addNote returns, whether or not the note was
                                // accepted; a failure appears as a notice from the act's callback.
                                scope.launch {
                                    addNote(stage, hub, output, version, writing, folderFile, stageIsDark, density, say, context)
                                    saving.value = false
                                    draft.value = null
                                    stage.spot = null
                                }
                            }
                        },
                        onCancel = {
                            dictation.cancel()
                            draft.value = null
                            stage.spot = null
                        },
                        modifier = Modifier.padding(12.dp),
                    )
                }
            }
        }
    }

    // At most one sheet is shown, chosen by the sheet state.
    when (sheet.value) {
        // The tray's send counts and names the notes as the tray held them when the button was
        // pressed.
        ViewerSheet.Tray -> NotesTray(
            notes = tray,
            sending = sending.value,
            onRemove = { note -> act(hub, ViewerNotes.remove(note.id)) },
            onSend = { asIs ->
                sending.value = true
                val count = tray.size
                hub.workAct(ViewerNotes.send(output.id, tray.map { it.id }, asIs), output.id) { _, failure ->
                    val failed: WorkLinkFailure? = failure
                    // On failure the sheet stays open for another try. On success the notice names
                    // the job when the output has one, otherwise the relay, and the sheet closes.
                    sending.value = false
                    journal(ViewerJournal.notesSend(asIs, count, if (failed == null) "ok" else "failed", at = System.currentTimeMillis()))
                    if (failed != null) say(context.getString(R.string.viewer_send_failed))
                    else {
                        say(context.getString(if (output.job != null) R.string.viewer_sent_to_job else R.string.viewer_sent_to_relay))
                        sheet.value = null
                    }
                }
            },
            onDone = { sheet.value = null },
        )
        // Picking a version closes the sheet and opens that version through
        // OutputViewer.openOutput.
        ViewerSheet.Versions -> VersionsSheet(
            output = output,
            versions = versions.value,
            shown = shownVersion,
            reader = reader.value,
            onPick = { n ->
                sheet.value = null
                OutputViewer.openOutput(output.id, n)
            },
            onRestore = { n ->
                hub.workAct(ViewerNotes.restore(output.id, n), output.id) { _, failure ->
                    val failed: WorkLinkFailure? = failure
                    // Restoring closes the sheet at once. A notice appears only if the act fails.
                    if (failed != null) say(context.getString(R.string.viewer_did_not_work))
                }
                sheet.value = null
            },
            onDone = { sheet.value = null },
        )
        null -> Unit
    }
}

/** The bar over the stage. */
@Composable
private fun ViewerTop(
    title: String,
    version: Int?,
    back: String?,
    marks: Boolean,
    marking: Boolean,
    trayCount: Int,
    menu: List<Viewer.MenuItem>,
    onClose: () -> Unit,
    onBack: () -> Unit,
    onVersions: () -> Unit,
    onMark: () -> Unit,
    onTray: () -> Unit,
    onMenu: (Viewer.MenuItem) -> Unit,
) {
    // The bar is at least 52 dp tall and always uses the palette ground, even above a dark stage.
    Row(
        Modifier.fillMaxWidth().background(Palette.ground).heightIn(min = 52.dp).padding(horizontal = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        // A back label replaces the close button, so onBack is reachable only while there is
        // somewhere to go back to.
        if (back != null) {
            BarIcon(Icons.AutoMirrored.Outlined.ArrowBack, stringResource(R.string.viewer_back), "viewer.back", label = back, onClick = onBack)
        } else {
            BarIcon(Icons.Outlined.Close, stringResource(R.string.viewer_close), "viewer.close", onClick = onClose)
        }
        // The title takes all the width left over and is cut to one line with an ellipsis.
        Text(title, Modifier.weight(1f), color = Palette.ink, style = RelayType.headline, maxLines = 1, overflow = TextOverflow.Ellipsis)
        // The version chip appears only when a version is known, and tapping it opens the versions
        // sheet.
        if (version != null) {
            Box(
                Modifier.heightIn(min = 44.dp)
                    .tapClickable("viewer.versions", ControlKind.GO, label = stringResource(R.string.viewer_shows_versions), role = Role.Button, onClick = onVersions),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    "v$version",
                    Modifier.clip(CircleShape).background(Palette.surface).padding(horizontal = 10.dp, vertical = 5.dp),
                    color = Palette.ink,
                    style = RelayType.figures(RelayType.meta.copy(fontWeight = FontWeight.SemiBold)),
                )
            }
        }
        // Offered only when the player takes marks and a version is shown. The tint turns live
        // while marking is on.
        if (marks) {
            BarIcon(
                Icons.Outlined.Draw,
                stringResource(if (marking) R.string.viewer_stop_marking else R.string.viewer_mark),
                "viewer.mark", tint = if (marking) Palette.live else Palette.ink, onClick = onMark,
            )
        }
        // A badge with the count of waiting notes sits on the tray button, and the button is
        // hidden when the tray is empty.
        if (trayCount > 0) {
            Box(contentAlignment = Alignment.TopEnd) {
                BarIcon(Icons.Outlined.PostAdd, stringResource(R.string.viewer_tray_line), "viewer.tray", onClick = onTray)
                Text(
                    "$trayCount",
                    Modifier.padding(4.dp).clip(CircleShape).background(Palette.ink).padding(horizontal = 5.dp),
                    color = Palette.ground,
                    style = RelayType.time,
                )
            }
        }
        // The expanded state is remembered inside this branch, so it resets if the menu empties
        // and then comes back.
        if (menu.isNotEmpty()) {
            val expanded = remember { mutableStateOf(false) }
            Box {
                BarIcon(Icons.Outlined.MoreVert, stringResource(R.string.viewer_more), "viewer.menu", onClick = { expanded.value = true })
                DropdownMenu(expanded = expanded.value, onDismissRequest = { expanded.value = false }) {
                    menu.forEach { item ->
                        Text(
                            menuWords(item),
                            Modifier.fillMaxWidth().heightIn(min = 44.dp)
                                .tapClickable("viewer.menu.item", ControlKind.GO, item = menuId(item), role = Role.Button) {
                                    // The menu closes before the choice is carried out.
                                    expanded.value = false
                                    onMenu(item)
                                }
                                .padding(horizontal = 16.dp, vertical = 12.dp),
                            color = Palette.ink,
                            style = RelayType.body,
                        )
                    }
                }
            }
        }
    }
}

/**
 * The icon itself has no description; the row carries it as its content description and tap label.
 * The 44 dp minimum height keeps it large enough to tap.
 */
@Composable
private fun BarIcon(
    icon: androidx.compose.ui.graphics.vector.ImageVector,
    description: String,
    id: String,
    label: String? = null,
    tint: Color = Palette.ink,
    onClick: () -> Unit,
) {
    Row(
        Modifier.heightIn(min = 44.dp)
            .tapClickable(id, ControlKind.GO, label = description, role = Role.Button, onClick = onClick)
            .semantics { contentDescription = description }
            .padding(horizontal = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        Icon(icon, null, Modifier.size(22.dp), tint = tint)
        if (label != null) Text(label, color = Palette.ink, style = RelayType.meta, maxLines = 1, overflow = TextOverflow.Ellipsis)
    }
}

/**
 * Open on appends the machine's name after the localised words.
 */
@Composable
private fun menuWords(item: Viewer.MenuItem): String = when (item) {
    Viewer.MenuItem.Share -> stringResource(R.string.viewer_share)
    Viewer.MenuItem.StopSharing -> stringResource(R.string.viewer_stop_sharing)
    is Viewer.MenuItem.OpenOn -> stringResource(R.string.viewer_open_on) + " " + item.name
    Viewer.MenuItem.OpenIn -> stringResource(R.string.viewer_open_in)
    Viewer.MenuItem.WatchTest -> stringResource(R.string.viewer_watch_test)
    is Viewer.MenuItem.Install -> stringResource(R.string.viewer_install)
    Viewer.MenuItem.PutAway -> stringResource(R.string.work_put_away)
}

/**
 * Ids for the tap journal, one per kind of item. Every Open on item shares one id, and so does
 * every Install item.
 */
private fun menuId(item: Viewer.MenuItem): String = when (item) {
    Viewer.MenuItem.Share -> "share"
    Viewer.MenuItem.StopSharing -> "stop_sharing"
    is Viewer.MenuItem.OpenOn -> "open_on"
    Viewer.MenuItem.OpenIn -> "open_in"
    Viewer.MenuItem.WatchTest -> "watch_test"
    is Viewer.MenuItem.Install -> "install"
    Viewer.MenuItem.PutAway -> "put_away"
}

/** Carries out one menu choice. */
private fun menuPicked(
    item: Viewer.MenuItem,
    context: Context,
    hub: ConversationHub,
    scope: CoroutineScope,
    output: WorkOutput,
    version: Int?,
    folderFile: OutputFile?,
    reader: State<OutputReader?>,
    work: State<WorkSession.State>,
    fetched: MutableState<WorkOutput?>,
    film: MutableState<Boolean>,
    say: (String) -> Unit,
    notice: MutableState<String?>,
    noticeSeq: MutableIntState,
) {
    when (item) {
        // The returned output replaces the fetched one, so the new sharing state shows at once. An
        // empty or missing link counts as a failure. The chooser gets FLAG_ACTIVITY_NEW_TASK
        // because the context is not required to be an activity.
        Viewer.MenuItem.Share -> hub.workAct(ViewerNotes.share(output.id, version), output.id) { result, failure ->
            val made = (result as WorkResult?)?.output
            val failed: WorkLinkFailure? = failure
            journal(ViewerJournal.share(made?.shared?.lasting, if (failed == null) "ok" else "failed", at = System.currentTimeMillis()))
            made?.let { fetched.value = it }
            val url = made?.shared?.url
            if (failed != null || url.isNullOrEmpty()) say(context.getString(R.string.viewer_share_failed))
            else context.startActivity(
                Intent.createChooser(Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, url), null)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
            )
        }
        // Runs unshareWork in a coroutine with the board state and the notice.
        Viewer.MenuItem.StopSharing -> scope.launch {
            unshareWork(hub, output, context, work, fetched, scope, notice, noticeSeq)
        }
        is Viewer.MenuItem.OpenOn -> {
            // Nothing happens without a shown version. The opening notice appears before the box
            // answers.
            val shown = version ?: return
            say(context.getString(R.string.viewer_opening_on))
            hub.workAct(ViewerNotes.cast(output.id, shown, item.machine), output.id) { _, failure ->
                val failed: WorkLinkFailure? = failure
                if (failed != null) say(context.getString(R.string.viewer_cast_failed))
            }
        }
        Viewer.MenuItem.OpenIn -> scope.launch {
            // Does nothing until a reader exists.
            val door = reader.value ?: return@launch
            say(context.getString(R.string.viewer_opening))
            // The file is fetched on the IO dispatcher into the cache's pictures folder, using
            // version 1 when none is shown.
            val file = withContext(Dispatchers.IO) {
                fetchFile(door, output, version ?: 1, folderFile, File(context.cacheDir, "pictures"))
            }
            if (file == null) say(context.getString(R.string.viewer_did_not_open))
            else runCatching { openAttachment(context, file, folderFile?.mime ?: output.mime ?: "*/*") }
        }
        // Journals the film play, then swaps the stage for the film.
        Viewer.MenuItem.WatchTest -> {
            journal(ViewerJournal.plain("viewer.film.play", at = System.currentTimeMillis()))
            film.value = true
        }
        is Viewer.MenuItem.Install -> LinkPlaces.open(context, item.link)
        // Sends the draft's settle act for this output.
        Viewer.MenuItem.PutAway -> act(hub, WorkDraft.settle(output.id))
    }
}

/** Writes the drafted note: the marked picture goes up first and rides on the note. */
private suspend fun addNote(
    stage: ViewerStage,
    hub: ConversationHub,
    output: WorkOutput,
    version: Int,
    writing: ViewerNoteDraft,
    folderFile: OutputFile?,
    stageIsDark: Boolean,
    scale: Float,
    say: (String) -> Unit,
    context: Context,
) {
    // The folder file's path is folded into the anchor, so the note points at the file rather than
    // at the whole output.
    val anchor = ViewerFolder.anchor(writing.anchor, folderFile?.path)
    // The marked picture is uploaded on the IO dispatcher before the note is built. If there is no
    // picture or the upload throws, snapshot is null and the note is still sent, just without a
    // picture.
    val snapshot = stage.picture()?.let { picture ->
        runCatching {
            withContext(Dispatchers.IO) { uploadDraftSnapshot(hub, picture, writing.copy(anchor = anchor), stageIsDark, scale) }
        }.getOrNull()
    }
    // The words are trimmed. The note takes its version from the caller and its job from the
    // output.
    val note = WorkNote(
        output = output.id, version = version, job = output.job, words = writing.words.trim(),
        spoken = writing.spoken, anchor = anchor, snapshot = snapshot, at = System.currentTimeMillis(),
    )
    hub.workAct(ViewerNotes.add(note), output.id) { _, failure ->
        val failed: WorkLinkFailure? = failure
        // The journal records the anchor by name, whether the note was spoken, and the outcome.
        journal(ViewerJournal.noteAdd(ViewerNotes.journalName(anchor), writing.spoken, if (failed == null) "ok" else "failed", System.currentTimeMillis()))
        if (failed != null) say(context.getString(R.string.viewer_note_failed))
    }
}

/** Sends a viewer act about its output. */
internal fun act(hub: ConversationHub, act: WorkAct) {
    // The act is sent under its own output id.
    hub.workAct(act, act.output)
}

/** Files a viewer act in the journal. */
internal fun journal(act: AppAct) {
    AppJournal.shared.record(act)
}

/** Shows [text] as the notice for a few seconds; a later notice keeps its own time. */
internal fun say(scope: CoroutineScope, notice: MutableState<String?>, noticeSeq: MutableIntState, text: String) {
    // Each notice takes a new sequence number, and its timer clears it only if no newer notice has
    // replaced it. For example, "A" at 0 s gets 1 and "B" at 2 s gets 2; at 3 s A's timer sees 2
    // and leaves B, and at 5 s B's timer clears it.
    noticeSeq.intValue += 1
    val seq = noticeSeq.intValue
    notice.value = text
    scope.launch {
        delay(NOTICE_MS)
        if (noticeSeq.intValue == seq) notice.value = null
    }
}

/** The notice as a plain `(String) -> Unit`. */
internal fun noticeSetter(scope: CoroutineScope, notice: MutableState<String?>, noticeSeq: MutableIntState): (String) -> Unit =
    SayNotice(scope, notice, noticeSeq)

/**
 * How long a notice stays, in milliseconds.
 */
private const val NOTICE_MS = 3_000L

/**
 * Tells the box what is on screen. [essential] sends go at once; the others keep the viewing
 * pace, a send too soon waiting out the rest of the gap (a newer one replaces it).
 */
internal fun sendViewing(
    hub: ConversationHub,
    scope: CoroutineScope,
    pace: MutableState<ViewingPace?>,
    heldViewing: MutableState<Job?>,
    output: WorkOutput,
    version: Int?,
    marking: Boolean,
    anchor: WorkAnchor?,
    essential: Boolean,
) {
    // Any held send is cancelled first, so at most one waits and the latest call's state is the
    // one sent.
    heldViewing.value?.cancel()
    heldViewing.value = null
    // Every send records its time in the pace, creating the pace on the first send.
    fun send() {
        val at = System.currentTimeMillis()
        hub.workAct(ViewerNotes.viewing(Viewer.viewing(true, output, version, marking, anchor, at)), output.id)
        pace.value = (pace.value ?: ViewingPace()).sent(at)
    }
    // The pace decides from the current time and the essential flag. A Later decision waits the
    // given milliseconds and then sends the values captured by this call.
    when (val decision = (pace.value ?: ViewingPace()).decide(System.currentTimeMillis(), essential)) {
        ViewingPace.Decision.Now -> send()
        is ViewingPace.Decision.Later -> heldViewing.value = scope.launch {
            delay(decision.ms)
            // Cleared before sending, so a cancel after this point has no held job to reach.
            heldViewing.value = null
            send()
        }
    }
}

/**
 * Reads the output again from the start: its row, its versions and, for a page, a private
 * preview from the box; the stage is drawn again once it lands.
 */
internal fun retry(
    stage: ViewerStage,
    output: WorkOutput,
    scope: CoroutineScope,
    prepared: MutableState<ViewerPrepared?>,
    reader: MutableState<OutputReader?>,
    app: RelayApplication,
    readerTried: MutableState<Boolean>,
    open: OutputViewer.Open,
    fetched: MutableState<WorkOutput?>,
    playerKey: MutableIntState,
    versions: MutableState<List<WorkVersion>>,
) {
    // The stage is reset and marked waiting before the fetch starts, so the old failure and
    // drawing do not show while it runs.
    stage.failure = null
    stage.drawn = false
    prepared.value = ViewerPrepared.Waiting
    scope.launch {
        // An existing reader is reused. Otherwise one is built over the app's box door, and the
        // reader stays null when there is no door.
        val door = reader.value ?: app.boxDoor()?.let { OutputReader(BoxOutputDoor(it, DoorFailedRef(app))) }
        reader.value = door
        readerTried.value = true
        prepared.value = try {
            // With no door the fetch fails as unreachable. The catch below turns that into asleep
            // when a machine is known.
            if (door == null) throw OutputFault.Unreachable("no door")
            val made = withContext(Dispatchers.IO) { door.output(open.output) }
            fetched.value = made
            // A failure to list versions is tolerated and leaves the list empty.
            versions.value = withContext(Dispatchers.IO) { runCatching { door.versions(made.id) }.getOrDefault(emptyList()) }
            // The version is worked out from the freshly fetched output, not from the board's
            // copy.
            val version = Viewer.shown(open.version, made.version, null)
            // Web, game and pad players wait for a private preview link. A folder lists its files,
            // using version 1 when none is known. Every other player is ready at once.
            when (Viewer.player(made, versions.value.firstOrNull { it.n == version })) {
                is ViewerPlayer.Web, ViewerPlayer.Game, is ViewerPlayer.Pad -> preview(app.conversation, made, version)
                ViewerPlayer.Folder -> ViewerPrepared.Folder(withContext(Dispatchers.IO) { listFiles(door, made, version ?: 1) })
                else -> ViewerPrepared.Ready
            }
        } catch (e: CancellationException) {
            // Cancellation is rethrown, so leaving the screen cancels the fetch instead of
            // recording a failure.
            throw e
        } catch (e: Exception) {
            // Uses the fetched output's machine when the fetch got that far, otherwise the one
            // passed in.
            val machine = (fetched.value ?: output).machine
            ViewerPrepared.Failed(
                if (e is OutputFault.Unreachable && machine != null) ViewerWhy.Asleep(machine)
                else ViewerWhy.Said(Viewer.unfetched(e)),
            )
        }
        // Bumped after every outcome that is not a cancellation, so the stage draws again with the
        // new prepared state.
        playerKey.intValue += 1
    }
}

/** Asks the box for a private preview of the version; its address is the page to open. */
private suspend fun preview(hub: ConversationHub, made: WorkOutput, version: Int?): ViewerPrepared =
    suspendCancellableCoroutine { waiting ->
        hub.workAct(ViewerNotes.preview(made.id, version), made.id) { result, failure ->
            val url = (result as WorkResult?)?.preview?.url
            val failed: WorkLinkFailure? = failure
            // A link wins over any failure. A refusal reads as did not open, and every other case
            // reads as not answering, including no link with no failure.
            val answer = when {
                url != null -> ViewerPrepared.Page(url)
                failed is WorkLinkFailure.Refused -> ViewerPrepared.Failed(ViewerWhy.Said(ViewerSentence.DidNotOpen))
                else -> ViewerPrepared.Failed(ViewerWhy.Said(ViewerSentence.NotAnswering))
            }
            // The isActive check skips a callback that arrives after cancellation or after an
            // earlier answer, since resuming twice would throw.
            if (waiting.isActive) waiting.resume(answer)
        }
    }

/** Opens a row of the folder: a folder steps in, a file is drawn on the stage. */
internal fun openFromFolder(
    stage: ViewerStage,
    folderPlace: MutableState<FolderPlace>,
    fileOpenedAt: MutableState<Long?>,
    playerKey: MutableIntState,
    scope: CoroutineScope,
    pace: MutableState<ViewingPace?>,
    heldViewing: MutableState<Job?>,
    output: WorkOutput,
    shownVersion: Int?,
    folderFile: OutputFile?,
    hub: ConversationHub,
    row: FolderRow,
) {
    // The folder place moves first. Only a file that differs from the one already open resets the
    // stage, so stepping into a folder or tapping the open file again leaves it as it is.
    val next = folderPlace.value.open(row)
    folderPlace.value = next
    if (row.what is FolderRow.What.File && next.file != folderFile) {
        // Starts the open timer that the folder journal effect reads once the file draws.
        fileOpenedAt.value = System.currentTimeMillis()
        stage.reset()
        stage.drawn = false
        stage.failure = null
        stage.place = ViewerPlace()
        playerKey.intValue += 1
    }
    // Sent as essential with no anchor, since the place was just reset. It goes out even when
    // nothing else changed.
    sendViewing(hub, scope, pace, heldViewing, output, shownVersion, stage.marking,
        ViewerFolder.viewing(null, next.file?.path), essential = true)
}

/** Stops sharing [id]; the output the box hands back replaces the one shown. */
internal fun unshare(
    hub: ConversationHub,
    id: String,
    onBoard: Boolean,
    onOutput: (WorkOutput) -> Unit,
    say: (String) -> Unit,
    context: Context,
) {
    // When the output is not on the board, the act is sent with no output id. Any returned output
    // is handed on even when the act failed.
    hub.workAct(ViewerNotes.unshare(id), id.takeIf { onBoard }) { result, failure ->
        val failed: WorkLinkFailure? = failure
        journal(ViewerJournal.plain("viewer.unshare", if (failed == null) "ok" else "failed", System.currentTimeMillis()))
        (result as WorkResult?)?.output?.let(onOutput)
        if (failed != null) say(context.getString(R.string.viewer_did_not_work))
    }
}

/** The picks a compare starts from: the version on screen, when it is in the list. */
internal fun startingPicks(shown: Int?, list: List<WorkVersion>): List<Int> =
    listOfNotNull(shown?.takeIf { n -> list.any { it.n == n } })

/** Asks for the microphone and waits for the answer. */
internal suspend fun askMicrophone(
    dictation: HeldDictation,
    launcher: TrackedLauncher<String>,
    state: MutableState<CompletableDeferred<Boolean>?>,
): Boolean {
    // A question still pending is answered false, so its waiter resumes. The new deferred then
    // waits until the permission callback completes it.
    val answer = CompletableDeferred<Boolean>()
    state.value?.complete(false)
    state.value = answer
    dictation.askedForMicrophone()
    launcher.launch(Manifest.permission.RECORD_AUDIO)
    return answer.await()
}

/** A stroke drawn on the mark layer, anchored the way the player places things. */
internal fun strokeEnded(stage: ViewerStage, player: ViewerPlayer, points: List<Offset>) {
    // Anchors are measured against the stage's working size and its current place.
    val size = stage.workSize
    val place = stage.place
    // For a PDF, slides or video, the stroke is reduced to a rectangle on the current page, slide
    // or time, defaulting to 1, 1 or 0.0. Any other player anchors the drawn area with the place's
    // path.
    val anchor = when (player) {
        ViewerPlayer.Pdf -> ViewerNotes.rect(marks(points), size)?.let { ViewerNotes.page(place.page ?: 1, rect = it, size = size) }
        ViewerPlayer.Slides -> ViewerNotes.rect(marks(points), size)?.let { ViewerNotes.slide(place.slide ?: 1, rect = it, size = size) }
        ViewerPlayer.Video -> ViewerNotes.rect(marks(points), size)?.let { ViewerNotes.time(place.time ?: 0.0, rect = it, size = size) }
        else -> ViewerNotes.area(marks(points), size, place.path)
    }
    // A stroke that gives no anchor is wiped instead of marked. A stroke mark passes no tap point.
    if (anchor != null) stage.mark(anchor, null) else stage.stroke = emptyList()
}

/** A tap on the mark layer: the small area around it, anchored like a stroke. */
internal fun tappedAt(stage: ViewerStage, player: ViewerPlayer, point: Offset) {
    val size = stage.workSize
    val place = stage.place
    // A tap that gives no area is ignored.
    val area = ViewerNotes.tapArea(mark(point), size, place.path) ?: return
    // The tap area's rectangle is reused for the page, slide and time anchors. Other players use
    // the area itself.
    val anchor = when (player) {
        ViewerPlayer.Pdf -> ViewerNotes.page(place.page ?: 1, rect = area.rect, size = size)
        ViewerPlayer.Slides -> ViewerNotes.slide(place.slide ?: 1, rect = area.rect, size = size)
        ViewerPlayer.Video -> ViewerNotes.time(place.time ?: 0.0, rect = area.rect, size = size)
        else -> area
    }
    // Unlike a stroke, a tap mark passes the tapped point.
    stage.mark(anchor, point)
}
