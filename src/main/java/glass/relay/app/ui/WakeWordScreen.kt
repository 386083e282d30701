/*
 * A Compose screen for the wake word. It lets the person pick the agent's name, record the spoken
 * phrase, switch listening on or off and optionally record their own voice. WakeWordScreen reads
 * RelayPrefs and app.wakeStatus. It re-reads the derived values whenever `tick` is bumped, and it
 * starts or stops RelayCaptureService through onToggle, asking for permissions when a start is
 * refused. Both recording paths open WakeEnrolmentSheet, whose EnrolmentSession is opened on entry
 * and closed on exit; the session's step decides between download progress, the record button and
 * closing. lineText, blockSentence and faultSentence turn the bridge's status values into
 * sentences.
 */
package glass.relay.app.ui

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ArrowCircleDown
import androidx.compose.material.icons.outlined.Mic
import androidx.compose.material.icons.outlined.RecordVoiceOver
import androidx.compose.material.icons.outlined.Stop
import androidx.compose.material.icons.outlined.WarningAmber
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.compose.ui.res.stringResource
import glass.relay.app.RelayApplication
import glass.relay.app.RelayPrefs
import glass.relay.app.telemetry.TrackScreen
import glass.relay.app.telemetry.TrackedTextButton
import glass.relay.app.telemetry.rememberTrackedLauncher
import glass.relay.app.telemetry.tapClickable
import glass.relay.app.wake.EnrolmentSession
import glass.relay.bridge.RelayCaptureService
import glass.relay.bridge.steer.ControlKind
import glass.relay.bridge.wake.EnrolmentStep
import glass.relay.bridge.wake.WakeModelProgress
import kotlinx.coroutines.delay

/**
 * The screen's own state is a mix of remembered flags and values re-read from prefs. Prefs are not
 * observable, so every write to them here is followed by `tick++` or a direct update of the
 * matching flag.
 */
@Composable
fun WakeWordScreen(prefs: glass.relay.app.RelayPrefs) {
    val context = LocalContext.current
    val app = RelayApplication.from(context)
    // Collected with the lifecycle, so it pauses while the screen is stopped. It is also a key of
    // `configured`, so each new status re-asks isConfigured().
    val status by app.wakeStatus.collectAsStateWithLifecycle()

    // Bumped whenever a choice or a sheet hands back, so the values below are re-read.
    var tick by remember { mutableIntStateOf(0) }
    // A local mirror of prefs.wakeWordOn. Every branch of onToggle and the permission callback
    // write both together, so the switch and the stored preference agree.
    var on by remember { mutableStateOf(prefs.wakeWordOn) }
    var showEnrol by remember { mutableStateOf(false) }
    // Read from the store once, on first composition. After that it is refreshed only in the
    // enrolment sheet's callbacks, so the voice button stays until the sheet hands back.
    var hasVoiceprint by remember { mutableStateOf(glass.relay.app.wake.VoiceprintStore(context).all().isNotEmpty()) }
    var showConfirmRecord by remember { mutableStateOf(false) }
    var recordVoice by remember { mutableStateOf(false) }
    // Keyed on `tick`: agentName and the enrolment are read again only when `tick` changes, never
    // on a plain recomposition.
    val current = remember(tick) { prefs.agentName }
    val answer = remember(tick) { glass.relay.bridge.wake.WakeEngineChoice.answersTo(prefs.wakeEnrolment?.spoken, prefs.agentName) }
    val configured = remember(tick, status) { app.wakeWord.isConfigured() }
    // Not remembered, so it is recomputed from `current` on every composition.
    val word = glass.relay.bridge.wake.AgentName.suggestedPhrase(current)

    // The callback ignores the grant map and simply retries startWake. The service's own check
    // decides, so a partial grant that is still enough also switches listening on.
    val permission = rememberTrackedLauncher(
        "picker.permission",
        ActivityResultContracts.RequestMultiplePermissions(),
    ) {
        // The service re-checks the permissions itself, so its answer decides.
        if (RelayCaptureService.startWake(context)) {
            prefs.wakeWordOn = true
            on = true
        }
    }
    // Off always clears the preference before stopping the service. On trusts only startWake's
    // return value, and the stored flag is set only when the start succeeded.
    val onToggle: (Boolean) -> Unit = { wanted ->
        if (!wanted) {
            prefs.wakeWordOn = false
            on = false
            RelayCaptureService.stopWake(context)
        } else if (RelayCaptureService.startWake(context)) {
            prefs.wakeWordOn = true
            on = true
        } else {
            // Start refused: ask for whichever listening permissions are still missing.
            permission.launch(
                missing(context, glass.relay.bridge.wake.WakePermissions.listening(Build.VERSION.SDK_INT)).toTypedArray(),
            )
        }
    }
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(24.dp),
    ) {
        // The picker gets the choices for the current name and its display form; the callback runs
        // with the newly picked name.
        NamePicker(
            glass.relay.bridge.wake.AgentName.choices(current),
            glass.relay.bridge.wake.AgentName.display(current),
        ) { picked ->
            // Compare the spoken answer before and after the change: a new answer
            // invalidates the enrolment, the same answer only needs a retry.
            val wasAnswering = glass.relay.bridge.wake.WakeEngineChoice.answersTo(
                prefs.wakeEnrolment?.spoken, prefs.agentName,
            )
            // The source is recorded as a tap before the name itself is written, so both change
            // together.
            prefs.agentNameSource = glass.relay.bridge.wake.AgentName.Source.Tap.raw
            prefs.agentName = picked
            // The enrolment is compared against the old and the new name. For example, if the old
            // name gave null and the new one gives the enrolled phrase, the answers differ and
            // enrolmentChanged() runs. If both give null, only retry() runs.
            if (glass.relay.bridge.wake.WakeEngineChoice.answersTo(
                    prefs.wakeEnrolment?.spoken, prefs.agentName,
                ) != wasAnswering
            ) app.wakeWord.enrolmentChanged() else app.wakeWord.retry()
            // Forces current, answer and configured to be re-read with the new name.
            tick++
        }
        HeroPhrase(word)

        Column(
            modifier = Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // recordsAgain decides the caption from the current answer; otherwise the caption
            // names the suggested phrase.
            val recordLabel = if (glass.relay.bridge.wake.WakeScreen.recordsAgain(answer)) {
                stringResource(glass.relay.app.R.string.wake_screen_record_again)
            } else {
                stringResource(glass.relay.app.R.string.meet_record, word)
            }
            // The record button only opens the enrolment sheet; permissions are asked for inside
            // the sheet when recording starts.
            PillButton(
                recordLabel,
                true,
                true,
                { showEnrol = true },
                "wake.record",
                ControlKind.CONSENT,
                vector = Icons.Outlined.Mic,
            )
            // The "you say" line appears only when the stored enrolment answers to the current
            // name.
            if (answer != null) {
                Text(
                    text = stringResource(glass.relay.app.R.string.meet_phrase, answer),
                    modifier = Modifier.fillMaxWidth(),
                    textAlign = androidx.compose.ui.text.style.TextAlign.Center,
                    style = RelayType.body,
                    color = Palette.inkMid,
                )
            }
            // wakeNote returns null when there is nothing to add, and then no note is drawn.
            glass.relay.bridge.wake.AgentName.wakeNote(current, answer)?.let {
                Text(
                    text = stringResource(glass.relay.app.R.string.wake_screen_note, it),
                    modifier = Modifier.fillMaxWidth(),
                    textAlign = androidx.compose.ui.text.style.TextAlign.Center,
                    style = RelayType.body,
                    color = Palette.live,
                )
            }
        }

        Group {
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // The status line is rebuilt on every composition from the live status, the quiet
                // preference and the phrase the wake word answers to.
                Text(
                    text = lineText(glass.relay.bridge.wake.WakeScreen.line(
                        status.listening, prefs.quiet, status.decision,
                        glass.relay.bridge.wake.WakeScreen.listeningFor(answer, word),
                    )),
                    modifier = Modifier.weight(1f),
                    style = RelayType.body,
                    color = Palette.ink,
                )
                Switch(checked = on, onCheckedChange = onToggle)
            }
            // Shown only while no voiceprint is stored. It opens the confirmation sheet, not the
            // microphone.
            if (!hasVoiceprint) {
                PillButton(
                    stringResource(glass.relay.app.R.string.wake_voice_confirm_title),
                    false,
                    true,
                    { showConfirmRecord = true },
                    "wake.voice",
                    ControlKind.CONSENT,
                )
            }
        }
    }

    // One sheet serves both paths. recordVoice is set only by the confirmation sheet and selects
    // voice mode; showEnrol selects the name recording.
    if (showEnrol || recordVoice) {
        // After a successful recording, listening is switched on through the same path as the
        // switch, including the permission request. The voiceprint flag and the derived values are
        // then refreshed.
        WakeEnrolmentSheet(
            prefs = prefs,
            enrolVoice = recordVoice,
            onEnrolled = {
                onToggle(true)
                hasVoiceprint = glass.relay.app.wake.VoiceprintStore(context).all().isNotEmpty()
                tick++
            },
            onClose = {
                showEnrol = false
                recordVoice = false
                hasVoiceprint = glass.relay.app.wake.VoiceprintStore(context).all().isNotEmpty()
                tick++
            },
        )
    }

    // Confirming hides this sheet and sets recordVoice in the same step, which opens the enrolment
    // sheet in voice mode.
    if (showConfirmRecord) ConfirmVoiceSheet(
        phrase = word,
        onRecord = {
            showConfirmRecord = false
            recordVoice = true
        },
        onClose = { showConfirmRecord = false },
    )
}

/**
 * Milliseconds the Done state stays visible before the enrolment sheet closes itself: 1000 ms, one
 * second.
 */
private const val DONE_MS = 1000L

/** Asks before the microphone opens to record the person's own voice. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun ConfirmVoiceSheet(phrase: String, onRecord: () -> Unit, onClose: () -> Unit) {
    // skipPartiallyExpanded makes the sheet open fully rather than stopping halfway.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    TrackScreen("sheet.wake.confirm_voice")
    ModalBottomSheet(
        onDismissRequest = onClose,
        sheetState = sheetState,
        containerColor = Palette.ground,
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 24.dp)
                .padding(top = 24.dp, bottom = 24.dp)
                .navigationBarsPadding(),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(24.dp),
        ) {
            StepHeader(
                Icons.Outlined.RecordVoiceOver,
                stringResource(glass.relay.app.R.string.wake_voice_confirm_title),
                stringResource(glass.relay.app.R.string.wake_voice_confirm_message, phrase),
            )
            Column(
                modifier = Modifier.fillMaxWidth(),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // Recording needs a second, explicit tap here; onRecord is the only way this sheet
                // leads to the microphone.
                PillButton(
                    stringResource(glass.relay.app.R.string.meet_record, phrase),
                    true,
                    true,
                    onRecord,
                    "wake.confirm_voice.record",
                    ControlKind.CONSENT,
                )
                // Dismissing, swiping away and "not now" all call the same onClose, which only
                // hides this sheet.
                PillButton(
                    stringResource(glass.relay.app.R.string.wake_voice_not_now),
                    false,
                    true,
                    onClose,
                    "wake.confirm_voice.not_now",
                    ControlKind.GO,
                    true,
                )
            }
        }
    }
}

/**
 * Maps every status line to a sentence. A Blocked line with no sentence of its own falls back to
 * the same text as StartsWithGlasses.
 */
@Composable
internal fun lineText(line: glass.relay.bridge.wake.WakeScreen.Line): String = when (line) {
    is glass.relay.bridge.wake.WakeScreen.Line.SayAndTalk ->
        androidx.compose.ui.res.stringResource(glass.relay.app.R.string.wake_screen_say_and_talk, line.phrase)
    glass.relay.bridge.wake.WakeScreen.Line.Quiet -> androidx.compose.ui.res.stringResource(glass.relay.app.R.string.wake_screen_quiet)
    is glass.relay.bridge.wake.WakeScreen.Line.Blocked ->
        blockSentence(line.block) ?: androidx.compose.ui.res.stringResource(glass.relay.app.R.string.wake_screen_starts)
    glass.relay.bridge.wake.WakeScreen.Line.StartsWithGlasses ->
        androidx.compose.ui.res.stringResource(glass.relay.app.R.string.wake_screen_starts)
}

/**
 * Returns null for the block reasons that have no sentence; lineText supplies the fallback for
 * those.
 */
@Composable
private fun blockSentence(block: glass.relay.bridge.wake.WakeWordBlock): String? = when (block) {
    // These two have no sentence of their own; the caller falls back to the generic line.
    glass.relay.bridge.wake.WakeWordBlock.Disabled -> null
    glass.relay.bridge.wake.WakeWordBlock.NotConnected -> null
    // Each remaining block reason has its own string. PreparingModel passes the download percent
    // into its sentence.
    glass.relay.bridge.wake.WakeWordBlock.NoEngine ->
        androidx.compose.ui.res.stringResource(glass.relay.app.R.string.wake_no_engine)
    glass.relay.bridge.wake.WakeWordBlock.NoConsent ->
        androidx.compose.ui.res.stringResource(glass.relay.app.R.string.wake_no_consent)
    glass.relay.bridge.wake.WakeWordBlock.Recording ->
        androidx.compose.ui.res.stringResource(glass.relay.app.R.string.wake_recording)
    glass.relay.bridge.wake.WakeWordBlock.Interrupted ->
        androidx.compose.ui.res.stringResource(glass.relay.app.R.string.wake_interrupted)
    glass.relay.bridge.wake.WakeWordBlock.NotEnrolled ->
        androidx.compose.ui.res.stringResource(glass.relay.app.R.string.wake_not_enrolled)
    is glass.relay.bridge.wake.WakeWordBlock.PreparingModel ->
        androidx.compose.ui.res.stringResource(
            glass.relay.app.R.string.wake_preparing,
            block.progress.percent,
        )
    is glass.relay.bridge.wake.WakeWordBlock.ModelFault ->
        faultSentence(block.fault)
}

/**
 * Turns a model fault into a sentence. Both the fault sheet in Preparing and the status line use
 * it, so the two always word a fault the same way.
 */
@Composable
private fun faultSentence(
    fault: glass.relay.bridge.wake.WakeModelFault,
): String = when (fault) {
    glass.relay.bridge.wake.WakeModelFault.Offline ->
        androidx.compose.ui.res.stringResource(
            glass.relay.app.R.string.wake_fault_offline,
        )
    is glass.relay.bridge.wake.WakeModelFault.NoSpace ->
        androidx.compose.ui.res.stringResource(
            glass.relay.app.R.string.wake_fault_no_space,
            // ROOT keeps the decimal separator a dot in every locale.
            String.format(
                java.util.Locale.ROOT,
                "%.1f MB",
                fault.needsBytes / 1_000_000.0,
            ),
        )
    glass.relay.bridge.wake.WakeModelFault.Damaged ->
        androidx.compose.ui.res.stringResource(
            glass.relay.app.R.string.wake_fault_damaged,
        )
    glass.relay.bridge.wake.WakeModelFault.Unavailable ->
        androidx.compose.ui.res.stringResource(
            glass.relay.app.R.string.wake_fault_unavailable,
        )
}

/** Opens this app's page in the system settings. */
internal fun openRelaySettings(context: Context) {
    // NEW_TASK lets the settings page start from a context that is not an Activity.
    context.startActivity(
        Intent(
            Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
            Uri.fromParts("package", context.packageName, null),
        ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
    )
}

/** The permissions from [permissions] that are not granted yet. */
private fun missing(
    context: Context,
    permissions: List<String>,
): List<String> = permissions.filter {
    // Keeps only the permissions that are not granted; an empty result means everything needed is
    // already granted.
    ContextCompat.checkSelfPermission(context, it) !=
        PackageManager.PERMISSION_GRANTED
}

/** Full-screen dialog that records the wake name, or the person's voice when [enrolVoice]. */
@Composable
private fun WakeEnrolmentSheet(
    prefs: RelayPrefs,
    enrolVoice: Boolean = false,
    onEnrolled: () -> Unit,
    onClose: () -> Unit,
) {
    // The dialog owns one EnrolmentSession for as long as it is composed.
    val context = LocalContext.current
    val app = RelayApplication.from(context)
    // Remembered without keys, so the phrase is fixed when the sheet opens even if the name
    // changes later.
    val phrase = remember { glass.relay.bridge.wake.AgentName.suggestedPhrase(prefs.agentName) }
    // enrolVoice is read only when the session is created; changing it while the sheet is open
    // does not rebuild the session.
    val session = remember { EnrolmentSession(app, phrase, enrolVoice) }
    // open() and then prepare() run on entry in that order, and close() runs when the sheet leaves
    // composition.
    DisposableEffect(session) {
        session.open()
        session.prepare()
        onDispose { session.close() }
    }
    // These three flows are collected without lifecycle awareness, so the sheet keeps reacting
    // while it is in the background.
    val step by session.step.collectAsState()
    val fault by session.modelFault.collectAsState()
    val stuck by session.stuck.collectAsState()
    var micDenied by remember { mutableStateOf(false) }
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    // Tells the session whether it is in front, and clears the denial when the
    // person comes back with the microphone granted (possibly from the settings page).
    DisposableEffect(lifecycle, session) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME &&
                ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) ==
                PackageManager.PERMISSION_GRANTED
            ) {
                micDenied = false
            }
            if (event == Lifecycle.Event.ON_START) {
                session.inFront(true)
            }
            if (event == Lifecycle.Event.ON_STOP) {
                session.inFront(false)
            }
        }
        // Adding the observer replays the events up to the current state, so an already started
        // screen still reports inFront(true).
        lifecycle.addObserver(observer)
        onDispose { lifecycle.removeObserver(observer) }
    }
    // The glasses are started before the session begins recording.
    val start = {
        app.glasses.start()
        session.record()
    }
    // Only RECORD_AUDIO decides here: if it was granted, recording starts even when other
    // permissions in the request were refused.
    val micPermission = rememberTrackedLauncher(
        "picker.permission",
        ActivityResultContracts.RequestMultiplePermissions(),
    ) {
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) ==
            PackageManager.PERMISSION_GRANTED
        ) {
            start()
        } else {
            micDenied = true
        }
    }
    // The permission list depends on the SDK level and on whether a glasses name is stored. If
    // nothing is missing, recording starts without a prompt.
    val record = {
        val need = missing(
            context,
            glass.relay.bridge.wake.WakePermissions.recording(Build.VERSION.SDK_INT, prefs.glassesName != null),
        )
        if (need.isEmpty()) {
            start()
        } else {
            micPermission.launch(need.toTypedArray())
        }
    }
    // Closes the sheet shortly after the recording was accepted.
    LaunchedEffect(step is EnrolmentStep.Done) {
        if (step is EnrolmentStep.Done) {
            delay(DONE_MS)
            onClose()
        }
    }
    // The screen name depends on the mode, so voice and name recordings are tracked apart.
    TrackScreen(if (enrolVoice) "sheet.wake.record_voice" else "sheet.wake.record_name")
    // Turning off the platform default width lets the dialog fill the whole screen.
    Dialog(
        onDismissRequest = onClose,
        properties = DialogProperties(usePlatformDefaultWidth = false),
    ) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .background(Palette.ground),
        ) {
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 8.dp, vertical = 4.dp),
            ) {
                TrackedTextButton(
                    "wake.close",
                    ControlKind.GO,
                    onClose,
                    Modifier.align(Alignment.CenterStart),
                ) {
                    Text(
                        stringResource(android.R.string.cancel),
                        style = RelayType.button,
                        color = Palette.ink,
                    )
                }
                Text(
                    text = stringResource(glass.relay.app.R.string.wake_screen_record_title, phrase),
                    modifier = Modifier.align(Alignment.Center),
                    color = Palette.ink,
                    maxLines = 1,
                    style = RelayType.button,
                )
            }
            PageColumn {
                // Done calls onEnrolled once when that branch first composes; the close then
                // follows DONE_MS later from the effect above. Every other step shows the record
                // button, in its recording look only during Recording.
                when (val current = step) {
                    is EnrolmentStep.Preparing -> Preparing(current.progress, fault, onTry = { session.prepare() })
                    is EnrolmentStep.Done -> LaunchedEffect(Unit) { onEnrolled() }
                    else -> RecordButton(recording = current is EnrolmentStep.Recording, onClick = record)
                }
                // Appears after the microphone was refused and is cleared again on the next
                // resume with the microphone granted. It opens the app's system settings page.
                if (micDenied) {
                    PillButton(
                        stringResource(glass.relay.app.R.string.wake_no_consent),
                        false,
                        true,
                        { openRelaySettings(context) },
                        "wake.open_settings",
                        ControlKind.SET,
                    )
                }
            }
        }
    }
}

/** The model download: progress while it runs, the fault and a retry when it fails. */
@Composable
internal fun Preparing(
    progress: WakeModelProgress?,
    fault: glass.relay.bridge.wake.WakeModelFault?,
    onTry: () -> Unit,
) {
    // A fault takes precedence over progress. The early return means the bar and percent are never
    // drawn alongside a fault.
    if (fault != null) {
        StepHeader(
            Icons.Outlined.WarningAmber,
            androidx.compose.ui.res.stringResource(glass.relay.app.R.string.enrol_getting_ready),
            faultSentence(fault),
            live = true,
        )
        // onTry is the session's prepare(), so a retry restarts the same preparation that ran on
        // entry.
        PillButton(
            androidx.compose.ui.res.stringResource(glass.relay.app.R.string.enrol_try_again),
            true,
            true,
            onTry,
            "wake.prepare.try_again",
            glass.relay.bridge.steer.ControlKind.SET,
        )
        return
    }
    StepHeader(
        Icons.Outlined.ArrowCircleDown,
        androidx.compose.ui.res.stringResource(glass.relay.app.R.string.enrol_getting_ready),
    )
    // A null progress draws an empty bar; the fraction is converted from Double to Float for the
    // indicator.
    LinearProgressIndicator(
        progress = { (progress?.fraction ?: 0.0).toFloat() },
        modifier = Modifier.fillMaxWidth().height(4.dp).clip(CircleShape),
        color = Palette.ink,
        trackColor = Palette.line,
        drawStopIndicator = {},
    )
    // Falls back to "0%" when no progress is known yet.
    Text(
        "${progress?.percent ?: 0}%",
        style = RelayType.figures(RelayType.body),
        color = Palette.inkMid,
        textAlign = TextAlign.Center,
        modifier = Modifier.fillMaxWidth(),
    )
}

/** One round button: the same flag drives its caption, colour and icon. */
@Composable
internal fun RecordButton(recording: Boolean, onClick: () -> Unit) {
    // The caption also serves as the button's accessibility description, since the icon itself has
    // none.
    val label = androidx.compose.ui.res.stringResource(if (recording)
        glass.relay.app.R.string.enrol_tap_when_said
    else
        glass.relay.app.R.string.enrol_tap_say_tap
    )
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.Top,
    ) {
        // A 72 dp circle that turns to the live colour while recording; the whole circle is the
        // tap target.
        Box(
            modifier = Modifier
                .size(72.dp)
                .clip(CircleShape)
                .background(if (recording) Palette.live else Palette.ink)
                .tapClickable("wake.record_button", ControlKind.CONSENT, onClick = onClick)
                .semantics { contentDescription = label },
            contentAlignment = Alignment.Center,
        ) {
            // Stop while recording, microphone otherwise; the icon is tinted with the background
            // colour so it reads against the filled circle.
            Icon(
                if (recording) Icons.Outlined.Stop else Icons.Outlined.Mic,
                contentDescription = null,
                tint = Palette.ground,
                modifier = Modifier.size(32.dp),
            )
        }
    }
}
