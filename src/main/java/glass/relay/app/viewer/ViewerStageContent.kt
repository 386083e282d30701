/*
 * Lays out one viewer stage inside the caller's constraints. It sizes a box from the stage's
 * marked size or the incoming constraints, rotates it for landscape, and writes the measured dp
 * size and window bounds back into the stage object. Inside, Stage is keyed by playerKey so that
 * raising the counter rebuilds it, a MarkLayer sits above it, and a Failed panel appears while the
 * stage holds a failure. Callbacks are action objects remembered on their inputs, and they receive
 * the same MutableState holders this composable reads, so the two share that state.
 */
package glass.relay.app.viewer

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.requiredSize
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.boundsInWindow
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Dp

import glass.relay.app.RelayApplication
import glass.relay.app.conversation.ConversationHub
import glass.relay.app.ui.Palette
import glass.relay.bridge.viewer.FolderPlace
import glass.relay.bridge.viewer.OutputFile
import glass.relay.bridge.viewer.OutputReader
import glass.relay.bridge.viewer.ViewerJournal
import glass.relay.bridge.viewer.ViewerKind
import glass.relay.bridge.viewer.ViewerPlayer
import glass.relay.bridge.viewer.ViewingPace
import glass.relay.bridge.viewer.WorkVersion
import glass.relay.bridge.voice.VoiceCallState
import glass.relay.bridge.work.WorkNote
import glass.relay.bridge.work.WorkOutput

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

/**
 * The plain constructor values stay fixed for an instance. The MutableState and State fields are
 * read with .value during composition, so a change to any of them recomposes the parts that read
 * it.
 */
internal class ViewerStageContent(
    private val stage: ViewerStage,
    private val shownVersion: Int?,
    private val output: WorkOutput,
    private val player: ViewerPlayer,
    private val stageKind: ViewerKind,
    private val stageIsDark: Boolean,
    private val folderFile: OutputFile?,
    private val tray: List<WorkNote>,
    private val scope: CoroutineScope,
    private val app: RelayApplication,
    private val open: OutputViewer.Open,
    private val hub: ConversationHub,
    private val capturesOnTop: Boolean,
    private val playerKey: MutableIntState,
    private val prepared: MutableState<ViewerPrepared?>,
    private val folderPlace: MutableState<FolderPlace>,
    private val reader: MutableState<OutputReader?>,
    private val voice: State<VoiceCallState>,
    private val readerTried: MutableState<Boolean>,
    private val fetched: MutableState<WorkOutput?>,
    private val versions: MutableState<List<WorkVersion>>,
    private val fileOpenedAt: MutableState<Long?>,
    private val pace: MutableState<ViewingPace?>,
    private val heldViewing: MutableState<Job?>,
    private val changes: MutableState<Boolean>,
    private val film: MutableState<Boolean>,
) {
    @Composable
    fun BoxWithConstraintsScope.Content() {
        // A marked size fixes the stage box; otherwise it takes the incoming constraints.
        val markSize = stage.markSize
        // Example: a markSize of 360×640 gives a 360dp by 640dp box whatever maxWidth and
        // maxHeight are; with no markSize the box takes both maxima.
        val stageWidth = if (markSize != null) Dp(markSize.width) else maxWidth
        val stageHeight = if (markSize != null) Dp(markSize.height) else maxHeight
        // wrapContentSize with unbounded = true lets requiredSize go past the incoming constraints
        // instead of being clamped, and keeps the box pinned to the top-start corner.
        Box(
            modifier = Modifier
                .align(Alignment.TopStart)
                .wrapContentSize(Alignment.TopStart, unbounded = true)
                .requiredSize(stageWidth, stageHeight),
        ) {
            Box(
                // Portrait fills the stage box. Landscape lays the stage out
                // with width and height swapped, then rotates it by 90°.
                modifier = if (stage.landscape) {
                    // For a 360×640 stage, this box is laid out 640 wide by 360 tall and centred.
                    // The rotation only changes drawing, so the layout size seen by the children
                    // stays swapped.
                    Modifier
                        .align(Alignment.Center)
                        .requiredSize(stageHeight, stageWidth)
                        .graphicsLayer { rotationZ = 90f }
                } else {
                    // Portrait keeps the stage box's own width and height unchanged.
                    Modifier.fillMaxSize()
                },
            ) {
                // Reports the stage's size in dp and its bounds in window
                // coordinates back to the stage.
                val density = LocalDensity.current.density
                // Example: a width of 1080 px at density 3.0 is stored as 360 in stage.size. In
                // landscape this reports the swapped layout size, for example 640×360.
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .onSizeChanged { size ->
                            // dp: pixels ÷ density.
                            stage.size = Size(
                                size.width / density,
                                size.height / density,
                            )
                        }
                        .onGloballyPositioned { coords ->
                            val rect = coords.boundsInWindow()
                            // toInt truncates each float edge toward zero, so a left edge of 10.7
                            // becomes 10.
                            stage.bounds = android.graphics.Rect(
                                rect.left.toInt(), rect.top.toInt(),
                                rect.right.toInt(), rect.bottom.toInt(),
                            )
                        },
                ) {
                    // Changing playerKey recreates the stage.
                    key(playerKey.intValue) {
                        // A null shownVersion reaches Stage as 1, yet marks stays empty because
                        // the filter fails for every note. onReplay raises playerKey, and the
                        // surrounding key block then discards and rebuilds this Stage.
                        Stage(
                            output = output,
                            player = player,
                            prepared = prepared.value,
                            stage = stage,
                            kind = stageKind,
                            isDark = stageIsDark,
                            placeThumbnail = folderPlace.value.at,
                            reader = reader.value,
                            shownVersion = shownVersion ?: 1,
                            folderFile = folderFile,
                            marks = tray.filter { shownVersion != null && it.version == shownVersion },
                            callOpen = voice.value.open,
                            onFetch = remember(stage, output, scope, app, open) {
                                // The state holders are not in the remember keys, so a new
                                // RetryAction is built only when stage, output, scope, app or open
                                // changes.
                                RetryAction(stage, output, scope, prepared, reader, app, readerTried, open, fetched, playerKey, versions)
                            },
                            onOpenFile = remember(stage, output, shownVersion, folderFile, scope, hub) {
                                // shownVersion and folderFile are remember keys here, so switching
                                // the version or the folder file builds a fresh action holding the
                                // new values.
                                OpenFromFolderAction(stage, folderPlace, fileOpenedAt, playerKey, scope, pace, heldViewing, output, shownVersion, folderFile, hub)
                            },
                            onChanges = { changes.value = true },
                            onPlayFilm = {
                                // Journal the play before switching to the film.
                                journal(ViewerJournal.plain("viewer.film.play", at = System.currentTimeMillis()))
                                film.value = true
                            },
                            onReplay = { playerKey.intValue += 1 },
                        )
                    }
                    // Mark layer over the stage content.
                    val seekToCue = remember(stage, player) { StrokeEndedAction(stage, player) }
                    // Both pointer actions are remembered on stage and player only, so they
                    // outlive recompositions that change other inputs.
                    val voiceReplayPressed = remember(stage, player) { TapAction(stage, player) }
                    // MarkLayer is composed after the keyed Stage, so it draws above it and is not
                    // rebuilt when playerKey changes. Whether it takes pointer input follows
                    // capturesOnTop.
                    MarkLayer(
                        stage = stage,
                        pointer = capturesOnTop,
                        lightScheme = stageIsDark,
                        onStroke = seekToCue,
                        onTap = voiceReplayPressed,
                    )
                    // Names a stage failure and offers a retry.
                    stage.failure?.let { detail ->
                        val retry = remember(stage, output, scope, app, open) {
                            // The failure panel's retry uses RetryActionAlt, not the RetryAction
                            // given to Stage. It is remembered on the same five keys.
                            RetryActionAlt(stage, output, scope, prepared, reader, app, readerTried, open, fetched, playerKey, versions)
                        }
                        // Failed is the last child, so it covers both the stage and the mark
                        // layer. Its background is black on a dark stage and Palette.surface
                        // otherwise.
                        Failed(
                            detail = detail,
                            isDark = stageIsDark,
                            onTry = retry,
                            modifier = Modifier.background(if (stageIsDark) Color.Black else Palette.surface),
                        )
                    }
                }
            }
        }

        // Chip to leave marking mode, shown while a known version is marked.
        if (stage.marking) {
            // When marking is on but no version is shown, this returns from Content. That skips
            // only the chip, because the chip is the last thing composed. The chip sits outside
            // the rotated box, so it is never rotated.
            val markedVersion = shownVersion ?: return@Content
            MarkingChip(onExit = { stage.marking = false }, shownVersion = markedVersion)
        }
    }
}
