/*
 * Builds the Settings root list in Compose, with every row navigating or acting through callbacks
 * and app services. The public composable owns a withdraw flag, hands it to the private overload
 * that draws the recording rows, and runs an effect that does the withdrawal when that flag turns
 * true. The class holds its inputs as fields and, when invoked, draws the glasses, sound route,
 * talk-on-phone, your AI, phones and wake-word rows, rereading prefs only when its revision
 * changes. Every page change goes through the push callback, and startRecordDay is the shared path
 * for starting capture once consent exists.
 */
package glass.relay.app.ui

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.res.stringResource
import glass.relay.app.R
import glass.relay.app.RelayPrefs
import glass.relay.app.telemetry.TrackedLauncher
import glass.relay.bridge.CaptureBus
import glass.relay.bridge.CaptureState
import glass.relay.bridge.RelayCaptureService
import glass.relay.bridge.shell.SettingsPage
import glass.relay.bridge.steer.ControlKind
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import glass.relay.app.RelayApplication
import glass.relay.app.meet.GlassesPairing
import glass.relay.app.voice.AudioOutputs
import glass.relay.app.wake.PhoneWakeWord
import glass.relay.bridge.glasses.AIGlassesLink
import glass.relay.bridge.glasses.AIGlassesStatus
import glass.relay.bridge.onboarding.PhoneOnlySetup
import glass.relay.bridge.onboarding.WakeEnrolmentGap
import glass.relay.bridge.settings.SettingsSummary
import glass.relay.bridge.voice.TalkOnThisPhone
import glass.relay.bridge.wake.AgentName
import glass.relay.bridge.yourai.YourAIRow
import glass.relay.bridge.design.AppearanceChoice
import glass.relay.bridge.diagnostics.AppActivityRows

/**
 * The Settings root's recording rows: the record-day switch, Quiet, and, once consent has been
 * given, the row that withdraws it.
 */
@Composable
private fun SettingsRootContent(
    context: Context,
    prefs: RelayPrefs,
    push: (SettingsPage) -> Unit,
    askCapture: TrackedLauncher<Array<String>>,
    quiet: Boolean,
    onQuiet: (Boolean) -> Unit,
    consent: Boolean,
    capturing: State<Boolean>,
    live: State<Boolean>,
    capture: State<CaptureState>,
    withdrawing: MutableState<Boolean>,
) {
    // The switch shows the capture bus state rather than a local flag, so after a tap it only
    // moves once the service reports the change.
    ToggleRow(
        Glyph.recordDay,
        stringResource(R.string.settings_record_day),
        capturing.value,
        tag = "settings.record_day",
        kind = ControlKind.CONSENT,
        // Lit only while the switch is on, the service is live and it is actually archiving or recording.
        live = capturing.value && live.value && (capture.value.archiving || capture.value.recording),
        activeIcon = Glyph.recordDayOn,
        onChange = { on ->
            if (!on) {
                // Switching off stops the service whether or not consent was ever given.
                RelayCaptureService.stop(context)
            } else if (!prefs.consentGiven) {
                // Without consent, switching on opens the Consent page instead of starting
                // anything, so the switch stays off.
                push(SettingsPage.Consent)
            } else {
                startRecordDay(context, askCapture)
            }
        },
    )
    // Quiet is hoisted: this row keeps no copy and shows whatever the caller passes back after
    // onQuiet.
    ToggleRow(
        Glyph.quiet,
        stringResource(R.string.settings_quiet),
        quiet,
        tag = "settings.quiet",
        kind = ControlKind.CONSENT,
        hint = stringResource(R.string.settings_quiet_hint),
        onChange = onQuiet,
    )
    // consent arrives as a plain Boolean, so this row appears or disappears only when the caller
    // recomposes with a new value.
    if (consent) {
        // The tap only raises the shared flag; the stopping and the consent reset happen in the
        // caller's effect.
        SettingsRow(
            Glyph.stopForGood,
            stringResource(R.string.settings_stop_for_good),
            id = "settings.recording.withdraw",
            kind = ControlKind.CONSENT,
            onClick = { withdrawing.value = true },
            chevron = false,
        )
    }
}

/**
 * The rows of the root settings list.
 */
internal class SettingsRootContent(
    private val revision: Int,
    private val push: (SettingsPage) -> Unit,
    private val context: Context,
    private val app: RelayApplication,
    private val prefs: RelayPrefs,
    private val glassesState: State<AIGlassesStatus>,
) {
    /**
     * The remember blocks below are keyed on revision, so a new revision is what makes them read
     * prefs again.
     */
    @Composable
    operator fun invoke() {
            val glassesPaired = rememberGlassesPaired()
            // Seeded from prefs once per revision, then changed locally by the toggle so this row
            // and the glasses value update straight away.
            var talkOnPhone by remember(revision) { mutableStateOf(prefs.talkOnThisPhone) }
            // Unpaired glasses get a set-up word; paired glasses get a link word, with talk on
            // this phone taking precedence over the link state.
            val glasses = if (!glassesPaired) {
                val phoneOnly = remember(revision) { prefs.phoneOnly }
                stringResource(
                    if (PhoneOnlySetup.glassesRowKey(phoneOnly) == "settings_add_glasses") {
                        R.string.settings_add_glasses
                    } else {
                        R.string.onboarding_glasses_not_set_up
                    },
                )
            } else when {
                // Talking on the phone reads as not connected.
                talkOnPhone -> stringResource(R.string.settings_not_connected)
                // Connected is tested before Connecting; every other link state falls through to
                // not connected.
                glassesState.value.link == AIGlassesLink.Connected ->
                    stringResource(R.string.settings_connected)
                glassesState.value.link == AIGlassesLink.Connecting ->
                    stringResource(R.string.settings_connecting)
                else -> stringResource(R.string.settings_not_connected)
            }
            // Positional arguments are icon, title, id, kind and the tap action.
            SettingsRow(
                Glyph.glasses,
                stringResource(R.string.settings_glasses),
                "settings.glasses",
                ControlKind.GO,
                {
                    // Unpaired, the tap leads to pairing.
                    if (glassesPaired) push(SettingsPage.Glasses) else GlassesPairing.show()
                },
                value = glasses,
            )
            val route = rememberRoute(false)
            // The same word feeds the visible value and the spoken description below.
            val routeWord = routeWord(route)
            SettingsRow(
                routeGlyph(route),
                stringResource(R.string.settings_sound_route),
                "settings.sound_route",
                ControlKind.LEAVE,
                { AudioOutputs.showOutputSwitcher(context) },
                value = routeWord,
                hint = stringResource(R.string.settings_sound_route_hint),
                valueModifier = Modifier.semantics {
                    // Descriptions replace the visible text, so the word
                    // goes into the sentence or it stops being heard.
                    contentDescription = context.getString(R.string.settings_sound_route_label, routeWord)
                },
            )
            // Collected only so the toggle can light while a voice session is active.
            val voiceState by app.conversation.voice.collectAsStateWithLifecycle()
            // Switching on stops the glasses link and switching off starts it again; the pref is
            // written before the link and the wake word are told.
            ToggleRow(
                Glyph.phoneMic,
                stringResource(R.string.talk_on_phone),
                talkOnPhone,
                "settings.talk_on_phone",
                ControlKind.CONSENT,
                hint = stringResource(R.string.talk_on_phone_hint),
                onChange = { checked ->
                    talkOnPhone = checked
                    prefs.talkOnThisPhone = checked
                    val glassesLink = app.glasses
                    if (checked) glassesLink.stop() else glassesLink.start()
                    app.wakeWord.talkOnThisPhoneChanged()
                },
                live = TalkOnThisPhone.live(talkOnPhone, voiceState.session.active),
            )
            // The row word comes from the box pairing combined with the current your AI status.
            val yourAiStatus by app.yourAI.status.collectAsStateWithLifecycle()
            val yourAiRow = YourAIRow.of(app.boxes.pairing, yourAiStatus)
            SettingsRow(
                Glyph.ai,
                stringResource(R.string.yourai_title),
                "settings.box",
                ControlKind.GO,
                { push(SettingsPage.YourAI) },
                value = keyed(yourAiRow.wordKey),
            )
            // The count only shows once more than one phone is connected.
            val phonesState by app.yourAI.phones.collectAsStateWithLifecycle()
            // A null phones state counts as zero; with 1 connected the value is null, with 3 it
            // reads the three-phone text.
            val reachablePhones = phonesState?.connectedCount ?: 0
            SettingsRow(
                Glyph.phoneApp,
                stringResource(R.string.settings_phones),
                "settings.phones",
                ControlKind.GO,
                { push(SettingsPage.Phones) },
                value = if (reachablePhones > 1) {
                    stringResource(R.string.phones_n_connected, reachablePhones)
                } else {
                    null
                },
            )
            // Evaluated once per revision rather than on every recomposition.
            val wakeLine = remember(revision) {
                // Enrolled means WakeEnrolmentGap found nothing missing; the phrase checked for
                // models uses the spoken enrolment when present, alongside the agent name.
                val enrolment = prefs.wakeEnrolment
                SettingsSummary.wakeWord(
                    enabled = prefs.wakeWordOn,
                    enrolled = WakeEnrolmentGap.of(enrolment, prefs.agentName) == null,
                    ready = app.wakeWord.modelsReady(
                        PhoneWakeWord.phraseFor(enrolment?.spoken, prefs.agentName),
                    ),
                    name = AgentName.display(prefs.agentName),
                )
            }
            SettingsRow(
                Glyph.name,
                stringResource(R.string.settings_name),
                "settings.wake_word",
                ControlKind.GO,
                { push(SettingsPage.Name) },
                value = when (wakeLine) {
                    // Each summary case maps to a word; Name shows the display name itself.
                    SettingsSummary.WakeWordLine.NotSetUp -> stringResource(R.string.settings_not_set_up)
                    SettingsSummary.WakeWordLine.GettingReady -> stringResource(R.string.settings_getting_ready)
                    is SettingsSummary.WakeWordLine.Name -> wakeLine.name
                },
            )
    }
}

/** Starts Record my day straight away when nothing is missing, otherwise asks for what blocks recording. */
internal fun startRecordDay(context: Context, askCapture: TrackedLauncher<Array<String>>) {
    // With an empty list capture starts at once; otherwise the launcher asks for exactly the
    // blocking permissions, and what happens after the answer is left to the launcher's owner.
    val blocking = RelayCaptureService.blockingPermissions(context)
    if (blocking.isEmpty()) RelayCaptureService.start(context, true) else askCapture.launch(blocking.toTypedArray())
}

/**
 * Home of the navigated Settings: a plain rows list with no heading of its own.
 */
@Composable
internal fun SettingsRootContent(
    push: (SettingsPage) -> Unit,
    appearance: AppearanceChoice,
    onAppearance: (AppearanceChoice) -> Unit,
    email: String?,
    context: Context,
    prefs: RelayPrefs,
    onSomethingWrong: () -> Unit,
    reported: AppActivityRows.Answer?,
    app: RelayApplication,
    quiet: Boolean,
    onQuiet: (Boolean) -> Unit,
    billing: BillingKnown,
    askCapture: TrackedLauncher<Array<String>>,
) {
    // Stop for good: recording stops and consent is taken back, so nothing records until it is
    // given again.
    val withdrawing = remember { mutableStateOf(false) }
    // Keyed on the flag, so the effect reruns on each change; the early return makes the first
    // composition and the reset back to false do nothing.
    LaunchedEffect(withdrawing.value) {
        if (!withdrawing.value) return@LaunchedEffect
        // Order: the service stops, consent is cleared, the wake word is told, then the flag drops
        // so the withdraw row can be tapped again.
        RelayCaptureService.stop(context)
        prefs.consentGiven = false
        app.wakeWord.consentChanged(false)
        withdrawing.value = false
    }
    // The three capture flows are collected with the lifecycle, so they pause while the screen is
    // stopped; consent is read from prefs at this composition.
    SettingsRootContent(
        context, prefs, push, askCapture, quiet, onQuiet, prefs.consentGiven,
        CaptureBus.capturing.collectAsStateWithLifecycle(),
        CaptureBus.live.collectAsStateWithLifecycle(),
        CaptureBus.state.collectAsStateWithLifecycle(),
        withdrawing,
    )
    // The conversation hub is captured on first composition and kept for as long as this stays
    // composed.
    val hub = remember { app.conversation }
    val onSpeaker by hub.answersOnSpeaker.collectAsStateWithLifecycle()
    val voice by hub.voice.collectAsStateWithLifecycle()
    // The value says where answers play: the phone when they are on the speaker, the glasses
    // otherwise.
    SettingsRow(
        icon = Glyph.sound,
        title = stringResource(R.string.settings_sound),
        id = "settings.sound",
        kind = ControlKind.GO,
        onClick = { push(SettingsPage.Sound) },
        value = stringResource(
            if (onSpeaker) R.string.settings_sound_phone else R.string.settings_sound_glasses,
        ),
    )
    // Translate appears only when the voice state reports it available, then shows on or off.
    if (voice.translation.isAvailable) {
        SettingsRow(
            icon = Glyph.translate,
            title = stringResource(R.string.settings_translate),
            id = "settings.translate",
            kind = ControlKind.GO,
            onClick = { push(SettingsPage.Translate) },
            value = stringResource(if (voice.translation.isOn) R.string.card_on else R.string.card_off),
        )
    }
    AppearanceRow(selected = appearance, onSelected = onAppearance)
    // Signed out, the row opens sign-in and shows the sign-in word; signed in, it opens the
    // account page and shows SettingsSummary.account's text when that is not null.
    SettingsRow(
        icon = Glyph.account,
        title = stringResource(R.string.settings_my_account),
        id = "settings.account",
        kind = ControlKind.GO,
        onClick = { push(if (email == null) SettingsPage.SignIn else SettingsPage.Account) },
        value = SettingsSummary.account(email) ?: stringResource(R.string.settings_sign_in),
    )
    // Billing belongs to an account, so its rows show only when signed in.
    if (email != null) {
        // Both billing rows read the same billing value and each opens its own page.
        SubscriptionRow(billing) { push(SettingsPage.Subscription) }
        CreditsRow(billing) { push(SettingsPage.Credits) }
    }
    SettingsRow(
        icon = Glyph.accounts,
        title = stringResource(R.string.settings_accounts),
        id = "settings.accounts",
        kind = ControlKind.GO,
        onClick = { push(SettingsPage.Accounts) },
    )
    // The permissions summary is recomputed from context and prefs on every recomposition.
    SettingsRow(
        icon = Glyph.permissions,
        title = stringResource(R.string.settings_permissions),
        id = "settings.permissions",
        kind = ControlKind.GO,
        onClick = { push(SettingsPage.Permissions) },
        value = permissionsLine(permissions(context, prefs)),
    )
    // Taps go straight to the caller, and the last reported answer, if any, is passed through for
    // display.
    SomethingWrongRows(
        onTap = onSomethingWrong,
        reported = reported,
    )
    // Advanced has no value text, only navigation.
    SettingsRow(
        icon = Glyph.advanced,
        title = stringResource(R.string.settings_advanced),
        id = "settings.advanced",
        kind = ControlKind.GO,
        onClick = { push(SettingsPage.Advanced) },
    )
}
