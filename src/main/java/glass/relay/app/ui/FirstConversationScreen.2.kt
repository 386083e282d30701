/*
 * Builds the first-conversation screen out of state flows from the model and from the
 * application's conversation, and sends every tap and typed answer back to one of those two. The
 * column always has a header on top and, near the bottom, the composer, reconnect, quiet and foot
 * rows. Between them sits either a full-body stage for the work, calendar or people chapters, or
 * the listening flow: a stage picture and a scrolling area with the heard line, the chapter's
 * words and the current chapter. Several effects run alongside: a refit, permission requests, a
 * 250 ms heard-line poll, haptic taps, view-state reports and a first-words signal.
 */
package glass.relay.app.ui

import android.Manifest
import android.content.pm.PackageManager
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
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import glass.relay.app.R
import glass.relay.app.RelayApplication
import glass.relay.app.RelayPrefs
import glass.relay.app.meet.FirstConversationModel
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
            agentName = AgentName.display(prefs.agentName),
            screen = screen,
            allSet = allSet,
            live = live,
            spoke = voice.session.active,
            voiceBusy = voice.speaking,
            onSpeak = { requestVoice() },
            backShown = previous != null,
            backBusy = backBusy,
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
            speaking = voice.speaking,
            frame = landed,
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
            Words(heard = heardLine, line = trailing, celebrating = allSet)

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
                hint = stringResource(R.string.meet_type_your_answer),
                testTag = "meet.send_typed",
                button = ControlKind.SEND,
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
                onTap = { model.reconnectTapped() },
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
                testTag = "meet.quiet_off",
                onTap = { conversation.setQuiet(false) },
                modifier = Modifier.padding(top = 8.dp),
            )
        }

        // Allow, skip and done map to proceed, decline and closeAllSet on the model.
        Foot(
            allSet = allSet,
            tools = foot,
            onAllow = { model.proceed() },
            onSkip = { model.decline() },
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
