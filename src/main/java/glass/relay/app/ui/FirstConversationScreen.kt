/*
 * Shows the first-conversation cover, but only while FirstConversationLauncher holds a pending
 * meet request; otherwise it draws nothing. On first composition it may open a relaunch request
 * itself, recording whether microphone permission is held. Once a request is pending, the model
 * receives it, the conversation hub and the model's foreground flag follow the lifecycle, and
 * system back goes to the model. The model's consent flag then picks between the consent prompt
 * and the conversation screen.
 */
package glass.relay.app.ui

import android.Manifest
import android.content.pm.PackageManager
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import glass.relay.app.RelayApplication
import glass.relay.app.meet.FirstConversationLauncher
import glass.relay.app.meet.FirstConversationModel
import glass.relay.app.meet.MeetOrigin
import glass.relay.app.meet.MeetRequest
import glass.relay.app.telemetry.TrackScreen
import glass.relay.bridge.glasses.GlassesModel
import glass.relay.bridge.meet.MeetFacts
import android.os.Build
import android.view.HapticFeedbackConstants
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import glass.relay.app.R
import glass.relay.app.RelayPrefs
import glass.relay.app.telemetry.rememberTrackedLauncher
import glass.relay.bridge.conversation.SilentMode
import glass.relay.bridge.conversation.Speaker
import glass.relay.bridge.diagnostics.MeetFirstWords
import glass.relay.bridge.meet.MeetAbout
import glass.relay.bridge.meet.MeetCalendar
import glass.relay.bridge.meet.MeetCaption
import glass.relay.bridge.meet.MeetChapter
import glass.relay.bridge.meet.MeetLine
import glass.relay.bridge.meet.MeetMode
import glass.relay.bridge.meet.MeetPeople
import glass.relay.bridge.meet.MeetReconnect
import glass.relay.bridge.meet.MeetStage
import glass.relay.bridge.meet.MeetWorkScreen
import glass.relay.bridge.steer.ControlKind
import glass.relay.bridge.wake.AgentName
import kotlinx.coroutines.delay
import androidx.compose.runtime.MutableState
import glass.relay.bridge.conversation.ConversationLine
import glass.relay.bridge.diagnostics.MeetViewState
import glass.relay.bridge.meet.MeetBoard
import glass.relay.bridge.meet.MeetFoot
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.KeyboardArrowLeft
import androidx.compose.material.icons.outlined.Mic
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import glass.relay.app.telemetry.tapClickable
import glass.relay.bridge.meet.FirstConversation
import glass.relay.bridge.meet.MeetVoiceRule
import glass.relay.bridge.accounts.Said
import androidx.compose.foundation.Canvas
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.em
import androidx.compose.ui.unit.sp
import glass.relay.bridge.design.TypeScale
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.outlined.ArrowUpward
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.text.input.ImeAction
import glass.relay.app.telemetry.Taps
import androidx.compose.material.icons.outlined.ErrorOutline
import androidx.compose.material3.CircularProgressIndicator
import glass.relay.app.telemetry.TrackError
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.CompositingStrategy
import androidx.compose.ui.tooling.preview.Preview
import glass.relay.bridge.meet.MeetOutcome
import glass.relay.bridge.meet.MeetTextReason
import androidx.compose.foundation.isSystemInDarkTheme
import glass.relay.bridge.design.Appearance

private const val CAPTION_LINE_SPACING = 5f

private const val CAPTION_SIZE = 22f

private const val FACE = 84

private const val SHORT_FACE = 64

private const val SHORT_SCREEN = 700

private const val STAGE_EVERY_MS = 1000L

private const val STAGE_HEIGHT = 236

/*
 * Supplies the pill-shaped button used on the first-conversation screens, a modifier that fades
 * content at its top and bottom edges, and design previews. MeetPill takes its look from the
 * selected, filled and loading flags and hands taps to tapClickable together with the id, kind and
 * description it was given. The previews build FirstConversation states from shared facts and pass
 * them to PreviewFrame with a line of text, an optional reply and a stage.
 */

/**
 * Both previews use these facts for start and for every finish, so the states they show come from
 * the same glasses model and string.
 */
private val PREVIEW_FACTS = MeetFacts(GlassesModel.AiGlasses, "macbook")

@Composable
fun FirstConversationHost() {
    val context = LocalContext.current
    // remember keeps one model for the life of this composition rather than building one on each
    // recomposition.
    val model = remember { FirstConversationModel.of(context) }
    val request by FirstConversationLauncher.request.collectAsState()

    // Keyed on Unit, so this runs once on entry, and only opens a request when launchCovers() is
    // true; micGranted reflects permission at that moment.
    LaunchedEffect(Unit) {
        if (model.launchCovers()) {
            val micGranted = ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) ==
                PackageManager.PERMISSION_GRANTED
            FirstConversationLauncher.open(MeetRequest(MeetOrigin.Relaunch, micGranted, model.computer))
        }
    }

    // With no request, nothing below is composed, so no tracking, hub start or back handling
    // happens.
    val pending = request ?: return
    TrackScreen("cover.meeting")

    // Keeps the conversation hub running while this host is shown and the app is in the foreground.
    val hub = remember { RelayApplication.from(context).conversation }
    // Keyed on the request, so the model is reopened only when a different request arrives.
    LaunchedEffect(pending) { model.open(pending) }
    val owner = LocalLifecycleOwner.current
    DisposableEffect(owner) {
        // Starts the hub when the effect enters; the observer then stops it on ON_STOP and
        // restarts it on ON_START, keeping the model's foreground flag in step.
        hub.start()
        val observer = LifecycleEventObserver { _, event ->
            when (event) {
                Lifecycle.Event.ON_START -> { hub.start(); model.inFront(true) }
                Lifecycle.Event.ON_STOP -> { hub.stop(); model.inFront(false) }
                else -> Unit
            }
        }
        owner.lifecycle.addObserver(observer)
        // Detaches the observer when the host leaves composition or the lifecycle owner changes.
        onDispose { owner.lifecycle.removeObserver(observer) }
    }

    BackHandler { model.systemBack() }

    val asksConsent by model.asksConsent.collectAsState()
    if (asksConsent) {
        // The consent prompt fills the screen, kept inside the system bars.
        Box(
            Modifier.fillMaxSize().background(Palette.ground).systemBarsPadding(),
            contentAlignment = Alignment.TopStart,
        ) { ConsentScreen(ConsentOrigin.Talk, model::consented, model::declinedConsent) }
        // Returning here keeps the conversation screen from being drawn beneath the consent
        // prompt.
        return
    }

    FirstConversationScreen(model)
}

/*
 * Builds the first-conversation screen out of state flows from the model and from the
 * application's conversation, and sends every tap and typed answer back to one of those two. The
 * column always has a header on top and, near the bottom, the composer, reconnect, quiet and foot
 * rows. Between them sits either a full-body stage for the work, calendar or people chapters, or
 * the listening flow: a stage picture and a scrolling area with the heard line, the chapter's
 * words and the current chapter. Several effects run alongside: a refit, permission requests, a
 * 250 ms heard-line poll, haptic taps, view-state reports and a first-words signal.
 */

/**
 * Each value below is collected with collectAsState, so any emission recomposes the whole screen
 * and recomputes the derived flags from scratch.
 */
@Composable
fun FirstConversationScreen(
    model: FirstConversationModel,
) {
    val context = LocalContext.current
    // The application and prefs are remembered, so the lookup and the RelayPrefs construction
    // happen once while this screen stays in composition.
    val application = remember { RelayApplication.from(context) }
    val conversation = application.conversation
    val prefs = remember { RelayPrefs(context) }
    val screen by model.conversation.collectAsState()
    val board by model.board.collectAsState()
    val allSet by model.allSet.collectAsState()
    val landed by model.landed.collectAsState()
    val voice by conversation.voice.collectAsState()
    val quiet by conversation.quiet.collectAsState()
    val state by conversation.state.collectAsState()
    val stateAnchor by model.stateAnchor.collectAsState()
    val jobs by conversation.jobs.collectAsState()
    val asksNotifications by model.asksNotifications.collectAsState()
    val previous by model.previous.collectAsState()
    val backBusy by model.backBusy.collectAsState()

    // Refit whenever the job count or the glasses' name changes.
    LaunchedEffect(jobs.sessions.size, prefs.glassesName) {
        // Runs on first composition and again each time the session count or glasses name differs
        // from the previous keys.
        model.refit()
    }

    val notificationPermission = rememberTrackedLauncher("picker.permission", ActivityResultContracts.RequestPermission()) {}
    // Ask for notifications once the model wants it; the permission only
    // exists from API 33 on.
    LaunchedEffect(asksNotifications) {
        // The effect is keyed on the flag, so it reruns only when asksNotifications changes; it
        // acts only when the flag turns true.
        if (asksNotifications) {
            // The model is told the ask happened before the API check, so on devices below API 33
            // the ask is still recorded even though no dialog is shown.
            model.notificationsAsked()
            if (Build.VERSION.SDK_INT >= 33) {
                notificationPermission.launch(Manifest.permission.POST_NOTIFICATIONS)
            }
        }
    }
    // Only a grant opens voice; a refusal is reported to the conversation.
    val micPermission = rememberTrackedLauncher("picker.permission", ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) {
            // A grant does the same pair of steps as requestVoice's already-granted branch, so
            // voice opens and is recorded as asked only once the microphone permission exists.
            conversation.openVoice()
            model.voiceAsked()
        } else {
            conversation.voiceRefused()
        }
    }
    // Checks the current RECORD_AUDIO grant first, which skips the system dialog when access was
    // given earlier; otherwise the launcher callback above completes the request.
    fun requestVoice() {
        val granted = ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) ==
            PackageManager.PERMISSION_GRANTED
        if (granted) {
            conversation.openVoice()
            model.voiceAsked()
        } else {
            micPermission.launch(Manifest.permission.RECORD_AUDIO)
        }
    }

    // Cached facts are reused until the screen, the session count or the glasses name changes.
    val facts = remember(screen, jobs.sessions.size, prefs.glassesName) { model.facts() }
    val chapter = screen.current
    // The typing bar needs all three: text mode, an open chapter, and no summary showing.
    val answersHere = screen.mode == MeetMode.TEXT && screen.isOpen && !allSet
    val voiceUp = voice.session.active && voice.open
    // Live needs an active session that is open and unmuted; an active, open but muted session
    // gives voiceUp true and live false, while the header's spoke flag follows only
    // session.active.
    val live = voiceUp && !voice.muted

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Palette.ground)
            .systemBarsPadding()
            .imePadding()
            .padding(horizontal = 20.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Header(
            title = AgentName.display(prefs.agentName),
            conversation = screen,
            handsFree = allSet,
            showLiveDot = live,
            voiceActive = voice.session.active,
            isSpeaking = voice.speaking,
            onTalk = { requestVoice() },
            showBack = previous != null,
            backDisabled = backBusy,
            onBack = { model.goBack() },
        )
        MeetWorkLateResult(model)

        // Some chapters take the whole body with their own stage; the rest
        // run the listening flow below.
        if (MeetWorkScreen.takesOver(chapter, allSet)) {
            // The checks run in order, so the work stage wins when more than one takeover applies;
            // weight(1f) gives the stage all height left between the header and the bottom rows.
            Box(modifier = Modifier.weight(1f).fillMaxWidth()) { MeetWorkStage(model) }
        } else if (MeetCalendar.takesOver(chapter, allSet, board)) {
            Box(modifier = Modifier.weight(1f).fillMaxWidth()) { MeetCalendarStage(model) }
        } else if (MeetPeople.takesOver(chapter, allSet, board)) {
            Box(modifier = Modifier.weight(1f).fillMaxWidth()) { MeetPeopleStage(model) }
        } else {
        // Everything from here to the branch's closing brace is the listening flow used when no
        // chapter takes over.
        Spacer(Modifier.height(16.dp))

        // The stage shows the landed picture only while asking for the
        // glasses or the video.
        Stage(
            stage = MeetStage.of(
                board.state,
                (chapter == MeetChapter.GLASSES || chapter == MeetChapter.VIDEO) && landed != null,
            ),
            flag = voice.speaking,
            landed = landed,
        )

        val speech = rememberScrollState()
        Column(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth()
                .fadedEdges()
                .verticalScroll(speech)
                .padding(top = 24.dp, bottom = 16.dp),
            verticalArrangement = Arrangement.spacedBy(24.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            // Only the lines after the state anchor count; the latest Box line
            // among them is the earlier reply.
            val lines = state.lines.dropWhile { line ->
                stateAnchor != null && line.id != stateAnchor
            }
            // dropWhile keeps the anchor line itself, so it is dropped here. With lines a, b, c, d
            // and anchor b, earlier is c, d. With an anchor absent from the lines, dropWhile
            // empties the list and earlier is empty.
            val earlier = lines.drop(if (stateAnchor != null) 1 else 0)
            // Null when no Box line follows the anchor; MeetLine.of then gets null as the earlier
            // reply.
            val earlierReply = earlier.lastOrNull { it.speaker == Speaker.Box }?.text

            // Poll what was heard every 250 ms from the latest lines and
            // speaking state.
            var heard by remember { mutableStateOf<String?>(null) }
            // rememberUpdatedState lets the long-lived loop read the newest lines and speaking
            // flag without restarting the effect on every change.
            val held by rememberUpdatedState(state.lines)
            val talking by rememberUpdatedState(voice.speaking)
            // Keyed on model, so the loop lasts while this branch stays composed and is cancelled
            // when a takeover stage replaces it or the model changes.
            LaunchedEffect(model) {
                while (true) {
                    heard = model.heardLine(held, talking)
                    delay(250)
                }
            }
            // What this chapter is about, unless the summary is showing.
            val revealLandings by model.revealLandings.collectAsState()
            // Hidden during the summary and when there is no current chapter.
            if (!allSet && chapter != null) {
                MeetAboutLine(
                    chapter = chapter,
                    line = MeetAbout.line(chapter, board),
                    playful = model.headline(chapter, board),
                    revealed = revealLandings,
                )
            }

            // Prefer the agent's own write-up of what the chapter needs.
            val written = if (chapter == null) null else board.needs[chapter]?.hint
            // Null when there is no chapter or the board has no need entry for it, which falls
            // through to the MeetLine fallback below.
            val asked = written?.let { meetSaid(it) }
            // The heard line is dropped during the summary, so only the all-set text shows.
            val heardLine = if (allSet) null else heard
            val trailing = if (allSet) {
                stringResource(R.string.meet_all_set)
            } else {
                // Without a written hint, MeetLine.of combines the earlier reply with a caption
                // built from the board's line for this chapter.
                asked ?: MeetLine.of(earlierReply, MeetCaption.of(null, board.line(chapter)))
            }
            Words(quote = heardLine, line = trailing, success = allSet)

            // One chapter at a time, faded and slid in as the chapter changes.
            if (!allSet && chapter != null) {
                // When the chapter changes, the new one fades in over 300 ms while sliding up from
                // 8 px below, and the old one fades out over the same 300 ms.
                AnimatedContent(
                    targetState = chapter,
                    transitionSpec = {
                        (fadeIn(tween(300)) + slideInVertically(tween(300)) { 8 }) togetherWith
                            fadeOut(tween(300))
                    },
                    label = "chapter",
                ) { target ->
                    FirstConversationChapter(
                        chapter = target,
                        facts = facts,
                        model = model,
                    )
                }
            }
        }
        }

        // The typing bar while a text chapter is open.
        if (answersHere) {
            // Typed words go straight to the conversation, not through the model.
            Composer(
                placeholder = stringResource(R.string.meet_type_your_answer),
                id = "meet.send_typed",
                kind = ControlKind.SEND,
                onSend = { words -> conversation.send(words) },
                modifier = Modifier.padding(top = 8.dp),
            )
        }

        // A quiet reconnect hint, hidden once the summary is showing.
        val reconnect by model.reconnect.collectAsState()
        // Any state other than None shows the row; taps go to the model, which decides the next
        // reconnect step.
        if (!allSet && reconnect != MeetReconnect.State.None) {
            ReconnectRow(
                state = reconnect,
                onReconnect = { model.reconnectTapped() },
            )
        }

        val foot by model.foot.collectAsState()
        // A light tap whenever another arrival lands.
        val arrivals by model.continueArrivals.collectAsState()
        val view = LocalView.current
        // Keyed on the count, so every change reruns it; a tap fires whenever the new count is
        // positive, including on first composition with a count above zero.
        LaunchedEffect(arrivals) {
            if (arrivals > 0) view.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP)
        }

        // Offers to turn quiet mode off while unheard words are waiting.
        val notice = !allSet &&
            SilentMode.Unheard.shows(quiet.on, quiet.kept, screen.mode == MeetMode.VOICE)
        AnimatedVisibility(
            visible = notice,
            enter = fadeIn(),
            exit = fadeOut(),
        ) {
            QuietUnheardRow(
                id = "meet.quiet_off",
                onTurnOff = { conversation.setQuiet(false) },
                modifier = Modifier.padding(top = 8.dp),
            )
        }

        // Allow, skip and done map to proceed, decline and closeAllSet on the model.
        Foot(
            done = allSet,
            foot = foot,
            onProceed = { model.proceed() },
            onDecline = { model.decline() },
            onDone = { model.closeAllSet() },
        )

        // Report the view state to the model whenever it changes.
        val needFrames by model.needFrames.collectAsState()
        val stateFrame by model.stateFrame.collectAsState()
        // Recomputed only when one of the nine keys changes; note that state is the key but only
        // state.lines is passed on.
        val viewState = remember(allSet, chapter, foot, state, stateAnchor, board, screen.mode, needFrames, stateFrame) {
            meetViewState(
                allSet,
                chapter,
                foot,
                state.lines,
                stateAnchor,
                board,
                screen.mode,
                needFrames,
                stateFrame,
            )
        }
        // LaunchedEffect compares keys by equality, so the model hears once at start and again
        // only when a recomputed view state differs from the last one.
        LaunchedEffect(viewState) {
            model.viewChanged(viewState)
        }

        // Once first words are heard after the start anchor, tell the model.
        val startAnchor by model.startAnchor.collectAsState()
        // Re-evaluated on every recomposition from the current lines and start anchor.
        val spoke = MeetFirstWords.heard(state.lines, startAnchor)
        // Fires when spoke turns true, and again if the anchor changes while spoke stays true, so
        // the model may hear this more than once.
        LaunchedEffect(startAnchor, spoke) {
            if (spoke) {
                model.voiceSpokeInChapter()
            }
        }
    }

}

/*
 * Builds the meeting view state the glass shows for the open chapter, from the conversation lines
 * and the board. A small helper also reads the current screen text. Setup checks come first, then
 * any chapter whose screen takes over suppresses the caption. Otherwise the caption kind is picked
 * from three presence flags before everything is assembled.
 */

/** Reads the text currently held by [state]. */
private fun firstConversationScreenText(
    state: MutableState<String>,
): String = state.value

/**
 * The meeting view state for [current]. `null` when everything is already set or no
 * chapter is open.
 */
private fun meetViewState(
    allSet: Boolean,
    current: MeetChapter?,
    foot: MeetFoot,
    lines: List<ConversationLine>,
    stateAnchor: String?,
    board: MeetBoard,
    mode: MeetMode,
    needFrames: Map<MeetChapter, String>,
    stateFrame: String?,
): MeetViewState? {
    // allSet is checked before the chapter, so a finished setup yields null even when a chapter is
    // open; the takesOver calls below therefore always receive false.
    if (allSet) return null
    val chapter = current ?: return null
    // A chapter whose screen takes over the glass gets no caption.
    val takesOver = MeetWorkScreen.takesOver(chapter, allSet) ||
        MeetCalendar.takesOver(chapter, allSet, board) ||
        MeetPeople.takesOver(chapter, allSet, board)
    // The lines from the anchor on, leaving out the anchor line itself.
    val sinceAnchor = lines
        .dropWhile { stateAnchor != null && it.id != stateAnchor }
        .drop(if (stateAnchor != null) 1 else 0)
    // The last non-blank thing the box said since the anchor.
    val boxText = sinceAnchor.lastOrNull { it.speaker == Speaker.Box }
        ?.text?.trim()?.takeIf { it.isNotEmpty() }
    // A blank or whitespace-only board line counts as absent, just like a blank box reply.
    val boardCaption = MeetCaption.of(null, board.line(chapter))
        ?.trim()?.takeIf { it.isNotEmpty() }
    // A takeover wins even when a hint, box text or board caption exists.
    val caption = if (takesOver) {
        MeetViewState.Caption.None
    } else {
        // Only presence is passed, not the texts; for example, a hint with no box text and a board
        // line gives (true, false, true).
        MeetViewState.caption(
            board.needs[chapter]?.hint != null,
            boxText != null,
            boardCaption != null,
        )
    }
    // A chapter with no entry in needFrames passes a null frame.
    return MeetViewState.of(
        chapter,
        foot,
        caption,
        board.state?.phase,
        mode,
        needFrames[chapter],
        stateFrame,
    )
}

/*
 * Draws the top bar of the first-conversation screen: an optional back control on the left, a
 * centred single-line title, and one status line beneath it. The status line shows one of three
 * things. In text mode without hands-free it shows a reason text from MeetVoiceRule. When voice is
 * active it shows listening or speaking, optionally with a live dot. Otherwise it shows a
 * tap-to-talk prompt. The tappable status text and the tap-to-talk prompt both call the same
 * onTalk callback, while the back control calls onBack.
 */

// The Header composable: the top bar with the back control, the title,
// and the status or talk prompt.
@Composable
private fun Header(
    title: String,
    conversation: FirstConversation,
    handsFree: Boolean,
    showLiveDot: Boolean,
    voiceActive: Boolean,
    isSpeaking: Boolean,
    onTalk: () -> Unit,
    showBack: Boolean = false,
    backDisabled: Boolean = false,
    onBack: () -> Unit = {},
) {
    // The Row has three slots, 44dp on the left, a weighted column and a 44dp spacer on the right,
    // so the title stays centred on the full width.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 8.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // This slot keeps its 44dp size even when showBack is false, so hiding the back control
        // never shifts the title sideways.
        Box(modifier = Modifier.size(44.dp), contentAlignment = Alignment.Center) {
            if (showBack) {
                // Back control: GO intent; dimmed and disabled when backDisabled.
                val backLabel = stringResource(R.string.meet_back)
                // The label is set on this clickable box as both the tapClickable label and its
                // contentDescription, so the control is announced once by its text rather than
                // through the icon.
                Box(
                    modifier = Modifier
                        .size(44.dp)
                        .tapClickable(
                            "meet.back",
                            ControlKind.GO,
                            enabled = !backDisabled,
                            label = backLabel,
                            role = Role.Button,
                            onClick = onBack,
                        )
                        .semantics(mergeDescendants = false) { contentDescription = backLabel },
                    contentAlignment = Alignment.Center,
                ) {
                    // The icon has a null description because its parent already carries the
                    // label. The 0.35 alpha is the only visual sign that tapClickable received
                    // enabled = false.
                    Icon(
                        imageVector = Icons.AutoMirrored.Outlined.KeyboardArrowLeft,
                        contentDescription = null,
                        modifier = Modifier
                            .size(24.dp)
                            .alpha(if (backDisabled) 0.35f else 1f),
                        tint = Palette.ink,
                    )
                }
            }
        }
        // weight(1f) gives the column all the width left after the two fixed 44dp slots.
        Column(
            modifier = Modifier.weight(1f),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // maxLines = 1 stops a long title from wrapping and changing the header height. The
            // heading semantics mark it as the screen's heading for accessibility services.
            Text(
                text = title,
                modifier = Modifier.semantics(mergeDescendants = false) { heading() },
                color = Palette.ink,
                maxLines = 1,
                style = RelayType.rowTitle,
            )
            // one status slot on the mono-meta tone below the title.
            Box(modifier = Modifier.heightIn(min = 20.dp), contentAlignment = Alignment.Center) {
                // The order of the branches matters. Text mode shows its reason only when
                // handsFree is false. In text mode with handsFree, control falls through to the
                // voiceActive check or to the tap-to-talk prompt.
                if (conversation.mode == MeetMode.TEXT && !handsFree) {
                    val reason = conversation.textReason
                    // The same reason drives both whether the status can be tapped and which
                    // status string is shown.
                    val opensVoice = MeetVoiceRule.statusOpensVoice(reason)
                    // statusKey maps the reason to a key, and meetStatus resolves that key to the
                    // text displayed.
                    val statusText = meetStatus(MeetVoiceRule.statusKey(reason))
                    // When opensVoice is true, the status text becomes a CONSENT control that
                    // calls onTalk, like the tap-to-talk prompt. When it is false, the plain
                    // Modifier leaves the text non-interactive.
                    Text(
                        text = statusText,
                        modifier = if (opensVoice) Modifier.tapClickable(
                            id = "meet.header.speaking",
                            kind = ControlKind.CONSENT,
                            role = Role.Button,
                            onClick = onTalk,
                        ) else Modifier,
                        color = Palette.inkMid,
                        maxLines = 1,
                        style = RelayType.meta,
                    )
                } else if (voiceActive) {
                    // listening / speaking while voice is active, with the live dot
                    // when showLiveDot is set.
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(6.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // The dot is added only when showLiveDot is set. Otherwise the row holds
                        // only the status text.
                        if (showLiveDot) {
                            LiveDot(live = true)
                        }
                        // isSpeaking selects the speaking string. Any other state while voice is
                        // active reads as listening.
                        val statusRes =
                            if (isSpeaking) R.string.meet_speaking else R.string.meet_listening
                        Text(
                            text = stringResource(statusRes),
                            color = Palette.inkMid,
                            style = RelayType.meta,
                        )
                    }
                } else {
                    // "tap to talk" prompt.
                    Row(
                        modifier = Modifier.tapClickable(
                            id = "meet.talk",
                            kind = ControlKind.CONSENT,
                            role = Role.Button,
                            onClick = onTalk,
                        ),
                        horizontalArrangement = Arrangement.spacedBy(6.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // The 12dp mic icon is decorative with a null description, and the Text
                        // beside it supplies the readable prompt.
                        Icon(
                            imageVector = Icons.Outlined.Mic,
                            contentDescription = null,
                            modifier = Modifier.size(12.dp),
                            tint = Palette.inkMid,
                        )
                        Text(
                            text = stringResource(R.string.meet_tap_to_talk),
                            color = Palette.inkMid,
                            style = RelayType.meta,
                        )
                    }
                }
            }
        }
        // This mirrors the left 44dp slot so the weighted title column is centred between two
        // equal widths.
        Spacer(modifier = Modifier.size(44.dp))
    }
}

/*
 * Turns meeting status keys and said items into localized text through Compose string resources,
 * so both helpers must be called from a composable. Each maps a known key to its matching
 * resource, and any unknown key falls back to a default message: the tap-to-talk status or the
 * live stage.
 */

// Helpers that map meeting status keys and said items to display text.
@Composable
private fun meetStatus(
    status: String,
) = when (status) {
    "meet_status_voice_unavailable" -> stringResource(R.string.meet_status_voice_unavailable)
    "meet_status_voice_getting_ready" -> stringResource(R.string.meet_status_voice_getting_ready)
    "meet_status_microphone_off" -> stringResource(R.string.meet_status_microphone_off)
    "meet_status_voice_needs_credits" -> stringResource(R.string.meet_status_voice_needs_credits)
    else -> stringResource(R.string.meet_status_tap_to_talk)
}

// Resolves a meeting utterance: boxed text as is, keys through string resources.
@Composable
fun meetSaid(said: Said): String {
    // Only the live-on key passes said.arg as a format argument. Any other unmatched key name
    // yields the plain live stage text rather than failing.
    return when (said) {
        is Said.Box -> said.text
        is Said.Key -> when (said.name) {
            "meet_stage_own_browser" -> stringResource(R.string.meet_stage_own_browser)
            "meet_need_full_disk_access" -> stringResource(R.string.meet_need_full_disk_access)
            "meet_need_allow_chrome" -> stringResource(R.string.meet_need_allow_chrome)
            "meet_stage_live_on" -> stringResource(R.string.meet_stage_live_on, said.arg)
            else -> stringResource(R.string.meet_stage_live)
        }
    }
}

/*
 * Shows quoted words above either a drawn success check with a title line or a caption that
 * crossfades as its line changes. Words picks the branch from success, and SuccessCheck draws its
 * mark in proportion to the width of its canvas.
 */

/**
 * The quoted words, followed either by the success check with its line
 * or by the line as a crossfading caption.
 */
@Composable
private fun Words(quote: String?, line: String?, success: Boolean) {
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // A null quote shows nothing; otherwise it is wrapped in curly quotes and cut to two lines
        // with an ellipsis.
        if (quote != null) {
            Text(
                text = "“${quote}”",
                style = RelayType.body,
                color = Palette.inkMid,
                overflow = TextOverflow.Ellipsis,
                maxLines = 2,
                textAlign = TextAlign.Center,
            )
        }
        if (success) {
            // The check is 44 dp across.
            SuccessCheck(44)
            // A null line shows as an empty title.
            Text(text = line.orEmpty(), style = RelayType.title, color = Palette.ink,
                textAlign = TextAlign.Center, modifier = Modifier.fillMaxWidth())
        } else {
            val style = RelayType.body.copy(fontSize = 22.sp,
                letterSpacing = TypeScale.trackingEm(22f).em, lineHeight = 33.6.sp)
            // Reserve at least two lines' height for the caption.
            val reserved = with(androidx.compose.ui.platform.LocalDensity.current) {
                (style.lineHeight.toPx() * 2f).toDp()
            }
            // The fade is keyed on the string itself, so it runs only when the text changes,
            // taking 200 ms. The reserved minimum height keeps the block from shrinking when a
            // shorter line fades in.
            androidx.compose.animation.Crossfade(
                targetState = line.orEmpty(),
                animationSpec = androidx.compose.animation.core.tween(200),
                label = "line",
            ) { words ->
                StillCaption(words, style, Modifier.fillMaxWidth().heightIn(min = reserved))
            }
        }
    }
}

/** The success mark, drawn: a check stroked over a filled circle. */
@Composable
fun SuccessCheck(size: Int) {
    val ground = Palette.ground
    val ink = Palette.ink
    // The colours are swapped against the page: the circle is filled with ink and the check is
    // stroked in the ground colour.
    Canvas(Modifier.size(size.dp)) {
        drawCircle(color = ink)
        // Every coordinate is a fraction of the width, which is the height too because size()
        // makes the canvas square. At 44 dp, the stroke is 0.035 × 44 ≈ 1.5 dp.
        val s = this.size.width
        val check = Path().apply {
            // The path runs from the left tip down to the bottom corner, then up to the right tip.
            moveTo(s * 0.29f, s * 0.52f)
            lineTo(s * 0.44f, s * 0.67f)
            lineTo(s * 0.72f, s * 0.33f)
        }
        drawPath(check, ground, style = Stroke(s * 0.035f, cap = StrokeCap.Round, join = StrokeJoin.Round))
    }
}

/*
 * Pill-shaped single-line message input with a circular send button. The draft text lives in
 * saveable state. The keyboard Send action and a tap on the button both run the same submit
 * lambda. That lambda hands the text to onSend and clears the field, but only when the text is not
 * blank and the composer is not locked. Taps on the button are reported through tapClickable with
 * the caller's id and kind.
 */

@Composable
fun Composer(
    placeholder: String,
    id: String,
    kind: ControlKind,
    onSend: (String) -> Unit,
    modifier: Modifier = Modifier,
    elevated: Boolean = false,
    locked: Boolean = false,
) {
    // rememberSaveable keeps the draft across configuration changes, so a rotation does not lose
    // typed text.
    var text by rememberSaveable { mutableStateOf("") }
    // Whitespace-only input counts as blank, so "   " hides the placeholder yet still cannot be
    // sent.
    val blank = text.isBlank()
    val submit = {
        if (!blank && !locked) {
            // The text is passed as typed, untrimmed, and onSend runs before the field is cleared.
            onSend(text)
            text = ""
        }
    }
    // RoundedCornerShape(50) is a percentage, so at a 48dp height the ends become full
    // semicircles.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .heightIn(min = 48.dp)
            .clip(RoundedCornerShape(50))
            .background(if (elevated) Palette.lift else Palette.surface)
            .padding(start = 16.dp, end = 4.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // weight(1f) gives the field all the width left after the fixed 44dp send button.
        Box(
            modifier = Modifier.weight(1f),
            contentAlignment = Alignment.CenterStart,
        ) {
            // Placeholder drawn underneath the field while nothing has been typed.
            if (text.isEmpty()) {
                // The placeholder is a separate Text, so it disappears as soon as any character,
                // even a space, is entered.
                Text(placeholder, style = RelayType.body, color = Palette.inkDim, maxLines = 1)
            }
            // The semantics description repeats the placeholder so that accessibility services
            // still announce it when the placeholder Text is hidden.
            BasicTextField(
                value = text,
                onValueChange = { text = it },
                modifier = Modifier
                    .fillMaxWidth()
                    .semantics { contentDescription = placeholder },
                textStyle = RelayType.body.copy(color = Palette.ink),
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Send),
                keyboardActions = KeyboardActions(onSend = { submit() }),
                cursorBrush = SolidColor(Palette.ink),
            )
        }
        // The string is resolved here because stringResource is composable and cannot be called
        // inside the semantics or click lambdas.
        val sendDescription = stringResource(R.string.meet_send)
        // The 44dp touch target is larger than the 36dp visible circle. It is enabled under the
        // same condition that submit checks.
        Box(
            modifier = Modifier
                .size(44.dp)
                .tapClickable(
                    id = id,
                    kind = kind,
                    enabled = !blank && !locked,
                    label = sendDescription,
                    role = Role.Button,
                    onClick = { submit() },
                )
                .semantics { contentDescription = sendDescription },
            contentAlignment = Alignment.Center,
        ) {
            // The circle drops to 40% alpha while the text is blank.
            Box(
                modifier = Modifier
                    .size(36.dp)
                    .clip(CircleShape)
                    .background(Palette.ink)
                    .graphicsLayer { alpha = if (blank) 0.4f else 1f },
                contentAlignment = Alignment.Center,
            ) {
                // A null description avoids announcing the button twice, since the enclosing Box
                // already carries sendDescription.
                Icon(
                    imageVector = Icons.Outlined.ArrowUpward,
                    contentDescription = null,
                    modifier = Modifier.size(18.dp),
                    tint = Palette.ground,
                )
            }
        }
    }
}

/*
 * Draws the text composer and the footer controls of a conversation flow. Composer keeps the draft
 * text in remembered state and passes it to its caller only while neither done nor awaitingProceed
 * is set. Foot chooses what sits under the conversation. Once done is true it shows a single
 * finishing pill and nothing else. Otherwise it cross-fades one slot between the MeetFoot states
 * Empty, Proceed and Decline, each wired to its own callback and tap tag.
 */

/**
 * done and awaitingProceed both close submission: if either is true, the submit lambda does
 * nothing and no tap is logged.
 */
@Composable
private fun Composer(
    done: Boolean,
    awaitingProceed: Boolean,
    onSubmit: (text: String) -> Unit,
) {
    // The draft lives in remember, so it survives recomposition but starts empty again whenever
    // Composer re-enters the composition.
    var composerText by remember { mutableStateOf("") }
    // Hands on the trimmed text and clears the field, unless submitting is shut.
    val submit = {
        if (!done && !awaitingProceed) {
            // This is reached only when submission is open, so one "meet.composer" tap is logged
            // per accepted submit, before the callback runs.
            Taps.submitted("meet.composer")
            // Blank text is not filtered, so a field holding only spaces reaches onSubmit as an
            // empty string.
            onSubmit(composerText.trim())
            composerText = ""
        }
    }
}

/**
 * The done flag overrides foot: while it is set, the MeetFoot value is ignored entirely.
 */
@Composable
private fun Foot(
    done: Boolean,
    foot: MeetFoot,
    onProceed: () -> Unit,
    onDecline: () -> Unit,
    onDone: () -> Unit,
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(bottom = 8.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        if (done) {
            // The finishing pill reports to onDone under ControlKind.GO, while the in-progress
            // controls below use ControlKind.ANSWER.
            MeetPill(
                label = stringResource(R.string.meet_done),
                primary = true,
                modifier = Modifier.padding(top = 8.dp),
                onClick = onDone,
                id = "meet.done",
                kind = ControlKind.GO,
            )
            // return@Column leaves only the Column lambda, so the animated slot below is never
            // composed while done is true.
            return@Column
        }
        // Primary foot slot, cross-faded between states; Empty still reserves
        // the slot's 52dp height.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 52.dp),
            contentAlignment = Alignment.Center,
        ) {
            // The content swaps whenever foot changes by equality. The incoming state fades in
            // over 300ms while sliding up from 8px below its place. The outgoing state fades out
            // over 200ms at the same time, so the old content is gone 100ms before the new one is
            // fully shown.
            androidx.compose.animation.AnimatedContent(
                targetState = foot,
                transitionSpec = {
                    androidx.compose.animation.fadeIn(androidx.compose.animation.core.tween(300)) +
                        androidx.compose.animation.slideInVertically(
                            androidx.compose.animation.core.tween(300),
                        ) { 8 } togetherWith
                        androidx.compose.animation.fadeOut(androidx.compose.animation.core.tween(200))
                },
                label = "foot",
            ) { f ->
                when (f) {
                    MeetFoot.Empty -> Spacer(Modifier.fillMaxWidth().height(52.dp))
                    is MeetFoot.Proceed -> {
                        // Proceed may carry a line above its pill, given directly or by key.
                        Column(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalAlignment = Alignment.CenterHorizontally,
                            verticalArrangement = Arrangement.spacedBy(8.dp),
                        ) {
                            (f.line ?: f.lineKey?.let { stringResource(footString(it)) })
                                ?.let { line ->
                                    Text(
                                        line,
                                        style = RelayType.body,
                                        color = Palette.inkMid,
                                        textAlign = TextAlign.Center,
                                        modifier = Modifier.fillMaxWidth(),
                                    )
                                }
                            // A direct line takes precedence over lineKey, and with neither only
                            // this pill shows. The Decline branch below instead makes its own text
                            // the tap target. Its padding comes after tapClickable, so the 12dp
                            // vertical padding counts as touch area, and the target is at least
                            // 44dp tall.
                            MeetPill(
                                stringResource(R.string.meet_continue),
                                primary = true,
                                onClick = onProceed,
                                id = "meet.continue",
                                kind = ControlKind.ANSWER,
                            )
                        }
                    }
                    is MeetFoot.Decline -> Text(
                        stringResource(footString(f.labelKey)),
                        style = RelayType.body,
                        color = Palette.inkMid,
                        textAlign = TextAlign.Center,
                        modifier = Modifier
                            .fillMaxWidth()
                            .heightIn(min = 44.dp)
                            .tapClickable(
                                "meet.decline",
                                ControlKind.ANSWER,
                                role = Role.Button,
                                onClick = onDecline,
                            )
                            .padding(vertical = 12.dp),
                    )
                }
            }
        }
    }
}

/*
 * Builds the reconnect row for a meeting screen, which shows nothing, a spinner with a waiting
 * message, or an error notice with a reconnect pill, chosen by the reconnect state passed in. The
 * footer-key mapping turns a text key into a string resource id. Only the reconnect pill calls
 * back to the caller, through onReconnect.
 */

// Maps a footer key to its string resource; unknown keys fall back to "continue".
private fun footString(key: String): Int =
    when (key) {
        "meet_smarter_not_now" -> R.string.meet_smarter_not_now
        "meet_later_line" -> R.string.meet_later_line
        "meet_own_browser_line" -> R.string.meet_own_browser_line
        else -> R.string.meet_continue
    }

/**
 * The reconnect row. Rendered per [state] with a minimum height of 44dp. The two
 * causes are two notices: glasses and voice each get their own text.
 */
@Composable
private fun ReconnectRow(
    state: MeetReconnect.State,
    onReconnect: () -> Unit,
) {
    // Children are centered as a group with 12dp between them, and the 44dp minimum keeps the
    // row's height the same across states.
    Row(
        modifier = Modifier.fillMaxWidth().heightIn(min = 44.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp, Alignment.CenterHorizontally),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        when (state) {
            // No children are composed here, but the row still takes its 44dp minimum height, so
            // the screen keeps the same layout when there is no reconnect state.
            MeetReconnect.State.None -> Unit
            is MeetReconnect.State.Reconnecting -> {
                CircularProgressIndicator(
                    modifier = Modifier.size(16.dp),
                    color = Palette.inkMid,
                    strokeWidth = 2.dp,
                )
                Text(stringResource(R.string.meet_reconnecting), color = Palette.inkMid, style = RelayType.body)
            }

            is MeetReconnect.State.Offer -> {
                // Logs a telemetry event whenever the offer branch composes, which ties the event
                // to showing the notice rather than to the pill being clicked.
                TrackError("meet.reconnect_shown")
                Icon(
                    imageVector = Icons.Outlined.ErrorOutline,
                    contentDescription = null,
                    modifier = Modifier.size(16.dp),
                    tint = Palette.live,
                )
                // With weight(1f, fill = false), a long message can shrink to leave room for the
                // pill but never stretches past its own width.
                Text(
                    stringResource(
                        if (state.cause == MeetReconnect.Cause.GLASSES) {
                            R.string.meet_reconnect_glasses
                        } else {
                            R.string.meet_reconnect_voice
                        },
                    ),
                    color = Palette.live,
                    style = RelayType.body,
                    modifier = Modifier.weight(1f, fill = false),
                )
                // The 36dp pill fits inside the 44dp row.
                MeetPill(
                    stringResource(R.string.meet_reconnect),
                    false,
                    loading = false,
                    heightDp = 36,
                    kind = ControlKind.CONSENT,
                    id = "meet.reconnect",
                    onClick = onReconnect,
                )
            }
        }
    }
}

/**
 * A pill that is not filled is disabled and shows dim text. While loading it is also disabled and
 * shows a spinner in place of its label. Primary swaps the background from Palette.lift to
 * Palette.ink and the content from ink to ground.
 */
@Composable
internal fun MeetPill(
    label: String,
    primary: Boolean = false,
    modifier: Modifier = Modifier,
    filled: Boolean = true,
    fillWidth: Boolean = true,
    heightDp: Int = 44,
    loading: Boolean = false,
    id: String,
    kind: ControlKind,
    item: String? = null,
    onClick: () -> Unit,
) {
    // The clip comes before the background and the tap handler, so both follow the rounded shape.
    // The padding comes after the tap handler, so the padded area can be tapped too.
    // RoundedCornerShape(50) means 50 percent of the size, which gives fully round ends.
    Box(
        modifier = modifier
            .then(if (fillWidth) Modifier.fillMaxWidth() else Modifier)
            .heightIn(min = heightDp.dp)
            .clip(RoundedCornerShape(50))
            .background(if (primary) Palette.ink else Palette.lift)
            .tapClickable(
                id = id,
                kind = kind,
                item = item,
                // The pill cannot be pressed while it is loading.
                enabled = filled && !loading,
                role = Role.Button,
                onClick = onClick,
            )
            .padding(horizontal = 16.dp),
        contentAlignment = Alignment.Center,
    ) {
        if (loading) {
            // A spinner in the pill's own ink; its description is the pill's label,
            // so a screen reader announces what is being worked on.
            CircularProgressIndicator(
                modifier = Modifier
                    .size(18.dp)
                    .semantics(mergeDescendants = false) { contentDescription = label },
                strokeWidth = 2.dp,
                color = if (primary) Palette.ground else Palette.ink,
            )
        } else {
            Text(
                label,
                style = RelayType.button,
                maxLines = 1,
                color = when {
                    // The filled check comes first, so a pill that is unfilled but primary still
                    // shows Palette.inkDim rather than ground.
                    !filled -> Palette.inkDim
                    primary -> Palette.ground
                    else -> Palette.ink
                },
            )
        }
    }
}

// Fades the top and bottom 16dp of the content to transparent instead of cutting it off hard.
private fun Modifier.fadedEdges(): Modifier =
    // Rendering into an offscreen layer confines the DstIn fade to this content's own pixels.
    graphicsLayer { compositingStrategy = CompositingStrategy.Offscreen }
        .drawWithContent {
            drawContent()
            // At a density of 2 the edge is 32px. On content shorter than two edges, the two fade
            // bands overlap.
            val edge = 16.dp.toPx()
            // With DstIn only the content's alpha is kept, scaled by the brush. The top row is
            // cleared and full opacity returns at the edge.
            drawRect(
                brush = Brush.verticalGradient(listOf(Color.Transparent, Color.Black), 0f, edge),
                size = Size(size.width, edge),
                blendMode = BlendMode.DstIn,
            )
            // The gradient's start and end are in draw-space pixels, not relative to the
            // rectangle, so they have to match topLeft. On a 200px-tall view with a 32px edge, the
            // band runs from 168 to 200.
            drawRect(
                brush = Brush.verticalGradient(
                    listOf(Color.Black, Color.Transparent), size.height - edge, size.height,
                ),
                topLeft = Offset(0f, size.height - edge),
                size = Size(size.width, edge),
                blendMode = BlendMode.DstIn,
            )
        }

// ── Previews ─────────────────────────────────────────────────────────────────

@Preview(name = "relay · hello", widthDp = 360, heightDp = 640)
@Composable
private fun PreviewHello() {
    PreviewFrame(FirstConversation().start(PREVIEW_FACTS), "Hi. I'm your AI. What should I be called?", null, MeetStage.Mark)
}

@Preview(name = "relay · calls typed", widthDp = 360, heightDp = 640)
@Composable
private fun PreviewCallsTyped() {
    // Typed mode with a DOWN reason. Each finish returns a result, so c is reassigned to its
    // conversation.
    var c = FirstConversation().start(PREVIEW_FACTS, mode = MeetMode.TEXT, textReason = MeetTextReason.DOWN)
    // The chapters are finished in this order, each with DONE, before the frame is shown.
    listOf(MeetChapter.HELLO, MeetChapter.KNOW, MeetChapter.WORK, MeetChapter.GLASSES).forEach {
        c = c.finish(it, MeetOutcome.DONE, PREVIEW_FACTS).conversation
    }
    PreviewFrame(c, "I can call you. What's your number?", "Sure", MeetStage.Call)
}

/*
 * Renders design-time previews of the first-conversation screen against light and dark
 * backgrounds. PreviewAllSet starts a FirstConversation from fixed facts, finishes every chapter
 * with DONE, and passes the final state to PreviewFrame with allSet true. PreviewFrame stacks the
 * header, stage, words, an optional text composer and the foot inside a theme picked from the
 * system dark setting.
 */

// -----------------------------------------------------------------------
// Preview frames
// -----------------------------------------------------------------------

@Preview(name = "Light", showBackground = true, backgroundColor = 0xFFFFFFFF)
@Preview(name = "Dark", showBackground = true, backgroundColor = 0xFF262624)
@Composable
private fun PreviewAllSet() {
    val conversation = FirstConversation()
    var conversation1 = conversation.start(PREVIEW_FACTS)
    // Walk every chapter to completion so the frame shows the finished state.
    for (chapter in FirstConversation.chapters(PREVIEW_FACTS)) {
        val result = conversation1.finish(chapter, MeetOutcome.DONE, PREVIEW_FACTS)
        // Each finish returns a result, and the loop carries its conversation forward, so every
        // chapter is finished on top of the previous ones.
        conversation1 = result.conversation
    }
    PreviewFrame(conversation = conversation1, line = null, heard = null, stage = MeetStage.Mark, allSet = true)
}

@Composable
private fun PreviewFrame(
    conversation: FirstConversation,
    line: String?,
    heard: String?,
    stage: MeetStage,
    allSet: Boolean = false
) {
    // The theme follows the system dark setting, not the preview's backgroundColor, so both
    // annotations show the same palette unless the system setting differs.
    RelayTheme(Appearance.of(isSystemInDarkTheme())) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .background(Palette.ground)
                .padding(horizontal = 20.dp)
        ) {
            // The voice-mode check is passed for two separate flags, so both are true only when
            // the mode is VOICE; the trailing lambda does nothing in previews.
            Header(
                "Relay",
                conversation,
                allSet,
                conversation.mode == MeetMode.VOICE,
                conversation.mode == MeetMode.VOICE,
                false,
                {}
            )
            Spacer(Modifier.height(16.dp))
            Stage(stage, false, null)
            // Weight 1f lets the words column take all leftover height, pushing the composer and
            // foot to the bottom.
            Column(modifier = Modifier.weight(1f).padding(top = 24.dp)) {
                // When allSet is true the all-set string replaces line, so a null line still shows
                // text.
                Words(heard, if (allSet) stringResource(R.string.meet_all_set) else line, allSet)
            }
            // The composer appears only in text mode before completion, so the all-set preview
            // never shows it.
            if (conversation.mode == MeetMode.TEXT && !allSet) {
                Composer(
                    stringResource(R.string.meet_type_your_answer),
                    "meet.preview.send",
                    ControlKind.SEND,
                    {}
                )
            }
            // All foot callbacks are no-ops, since previews take no input.
            Foot(allSet, MeetFoot.Proceed(), {}, {}, {})
        }
    }
}
