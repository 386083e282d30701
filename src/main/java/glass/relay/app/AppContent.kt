/*
 * Builds the app's whole Compose tree from the activity's prefs and appearance state. AppContent
 * ties the conversation hub to the lifecycle, asks rememberSetup for the step to show, and
 * composes either the setup screen (with SetupStage as its page) or Shell, with the always-mounted
 * hosts drawn over both. A shared MutableIntState, revision, is bumped by every setup answer;
 * rememberSetup reads it as a key, so a callback that changes setup prefs without bumping it
 * leaves the step where it was. Shell keeps tab and settings navigation in a ShellBinding over the
 * hub's nav flow, and WayInRoutes and SettingsSheet read and write that same binding.
 */
package glass.relay.app

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import glass.relay.app.conversation.ConversationHub
import glass.relay.app.location.LocationPromptHost
import glass.relay.app.meet.FirstConversationLauncher
import glass.relay.app.meet.GlassesPairing
import glass.relay.app.meet.MeetOrigin
import glass.relay.app.meet.MeetReadyWatch
import glass.relay.app.meet.MeetRequest
import glass.relay.app.meet.SetupSheet
import glass.relay.app.steer.ShellBinding
import glass.relay.app.steer.SteerOverlay
import glass.relay.app.telemetry.BugReportPicture
import glass.relay.app.telemetry.TrackScreen
import glass.relay.app.telemetry.tapClickable
import glass.relay.app.telemetry.rememberTrackedLauncher
import glass.relay.app.ui.AccountPage
import glass.relay.app.ui.AccountsPage
import glass.relay.app.ui.AddComputerSettingsPage
import glass.relay.app.ui.AdvancedPage
import glass.relay.app.ui.AppUpdateCard
import glass.relay.app.ui.ApprovalSheet
import glass.relay.app.ui.BatteryOptimisationCard
import glass.relay.app.ui.BillingKnown
import glass.relay.app.ui.BugReportSheet
import glass.relay.app.ui.CaptureStoppedNotice
import glass.relay.app.ui.ComputerPage
import glass.relay.app.ui.ComputerWaitStage
import glass.relay.app.ui.ConnectorAccountPage
import glass.relay.app.ui.ConnectorAppPage
import glass.relay.app.ui.ConnectorSitePage
import glass.relay.app.ui.ConsentOrigin
import glass.relay.app.ui.ConsentScreen
import glass.relay.app.ui.ConsentUpdateHost
import glass.relay.app.ui.CreditsScreen
import glass.relay.app.ui.FirstConversationHost
import glass.relay.app.ui.GlassesPage
import glass.relay.app.ui.GlassesPairingHost
import glass.relay.app.ui.HeaderWork
import glass.relay.app.ui.LocalPageGutter
import glass.relay.app.ui.NeverLookAtPage
import glass.relay.app.ui.NumberProposalSheet
import glass.relay.app.ui.OnboardingScreen
import glass.relay.app.ui.OrderStage
import glass.relay.app.ui.Palette
import glass.relay.app.ui.PermissionsPage
import glass.relay.app.ui.PersonalityPage
import glass.relay.app.ui.PhoneNumberPage
import glass.relay.app.ui.PhonesPage
import glass.relay.app.ui.PillButton
import glass.relay.app.ui.RelayType
import glass.relay.app.ui.SecretSheet
import glass.relay.app.ui.SettingsRootContent
import glass.relay.app.ui.SetupComputerStage
import glass.relay.app.ui.SetupGlassesStage
import glass.relay.app.ui.SetupSignIn
import glass.relay.app.ui.ShellKeyboardWatch
import glass.relay.app.ui.SignInScreen
import glass.relay.app.ui.SoundPage
import glass.relay.app.ui.StepHeader
import glass.relay.app.ui.SubscriptionScreen
import glass.relay.app.ui.TranslatePage
import glass.relay.app.ui.VoiceNotice
import glass.relay.app.ui.WakeWordScreen
import glass.relay.app.ui.WelcomeWithConsent
import glass.relay.app.ui.WorkAsked
import glass.relay.app.ui.WorkSettingsPage
import glass.relay.app.ui.YourAIPage
import glass.relay.app.ui.glyphOf
import glass.relay.app.ui.keyed
import glass.relay.app.ui.rememberKeyboardAway
import glass.relay.app.ui.startRecordDay
import glass.relay.app.viewer.OutputViewer
import glass.relay.app.viewer.OutputViewerHost
import glass.relay.bridge.CaptureBus
import glass.relay.bridge.RelayCaptureService
import glass.relay.bridge.box.ClaimStatus
import glass.relay.bridge.box.PairingLink
import glass.relay.bridge.design.AppearanceChoice
import glass.relay.bridge.diagnostics.AppActivityRows
import glass.relay.bridge.diagnostics.AppEvents
import glass.relay.bridge.live.LiveOpen
import glass.relay.bridge.onboarding.BoxStatusWait
import glass.relay.bridge.onboarding.MeetWhenReady
import glass.relay.bridge.onboarding.OnboardingStep
import glass.relay.bridge.onboarding.PhoneOnlySetup
import glass.relay.bridge.onboarding.SetupFacts
import glass.relay.bridge.onboarding.SetupPlan
import glass.relay.bridge.onboarding.SetupProgress
import glass.relay.bridge.onboarding.SetupReplay
import glass.relay.bridge.onboarding.SetupWalk
import glass.relay.bridge.redeem.OrderCode
import glass.relay.bridge.shell.Listening
import glass.relay.bridge.shell.SettingsPage
import glass.relay.bridge.shell.ShellRoute
import glass.relay.bridge.shell.ShellTab
import glass.relay.bridge.steer.ControlKind
import glass.relay.bridge.voice.VoiceDoor
import glass.relay.bridge.voice.VoiceFault
import glass.relay.bridge.wayin.RelayRoute
import glass.relay.bridge.wayin.WayIn
import glass.relay.bridge.work.WorkRoute
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * The app's one screen tree: the setup steps until setup is done or put down, then the shell with
 * its five tabs and the settings sheet, and above either the hosts that stay mounted.
 *
 * A changed appearance is written to [prefs] and to [appearanceState], which the activity's theme
 * reads.
 */
@Composable
fun AppContent(prefs: RelayPrefs, appearanceState: MutableState<AppearanceChoice>) {
    val context = LocalContext.current
    // Kept with remember so every recomposition works with the same application object and hub
    // rather than looking them up again.
    val app = remember { RelayApplication.from(context) }
    val hub = remember { app.conversation }

    // The hub runs while the app is in front.
    val owner = LocalLifecycleOwner.current
    // Keyed on owner and hub: if either changes, the old observer is disposed and a new one is
    // added. The hub is started as soon as this enters composition; after that each ON_START
    // starts it and each ON_STOP stops it.
    DisposableEffect(owner, hub) {
        hub.start()
        val observer = LifecycleEventObserver { _, event ->
            when (event) {
                Lifecycle.Event.ON_START -> hub.start()
                Lifecycle.Event.ON_STOP -> hub.stop()
                else -> Unit
            }
        }
        owner.lifecycle.addObserver(observer)
        // DisposableEffect must end in a DisposableEffectResult; this one is built from the owner,
        // the observer and the hub and runs when the effect leaves composition or its keys change.
        ObserverDisposer(owner, observer, hub)
    }

    // Bumped by every setup answer, so the facts read from prefs and the account are read again.
    val revision = remember { mutableIntStateOf(0) }
    // rememberSetup reads revision during composition, so each bump recomposes this tree and
    // rebuilds the setup facts.
    val setup = rememberSetup(app, prefs, revision)
    // "Not now" puts setup down until something raises it again.
    var putDown by remember { mutableStateOf(false) }
    val raise by SetupSheet.raise.collectAsState()
    // Runs again only when the raise value changes: a non-null value clears putDown so setup can
    // show again, and then SetupSheet.raised() is called. A raise that stays at the same value
    // does not rerun this.
    LaunchedEffect(raise) {
        if (raise != null) {
            putDown = false
            SetupSheet.raised()
        }
    }

    Box(Modifier.fillMaxSize().background(Palette.ground)) {
        val step = setup.step
        // Setup waits at the meeting until the box is there; the watch claims it meanwhile.
        if (step == OnboardingStep.MeetAgent) MeetReadyWatch(prefs, beatOnScreen = false) { revision.intValue++ }
        // Shell is the else branch, so it is not composed while setup shows, and state it keeps
        // with remember (quiet, talkWaits, the battery card) starts afresh each time setup goes
        // away.
        if (step.raisesItself(setup.leftHello) && !putDown) {
            // The screen name is the step's class name in lower case, e.g. a step object SignIn is
            // tracked as "setup.signin".
            TrackScreen("setup." + step.javaClass.simpleName.lowercase())
            OnboardingScreen(
                step = step,
                onNotNow = {
                    when (PhoneOnlySetup.later(step)) {
                        // Same answer as ConnectGlasses' phone-only path in SetupStage: phoneOnly
                        // is set (and talk on this phone when the constant allows) before the
                        // bump, so the recomputed facts already see it.
                        PhoneOnlySetup.LaterAnswer.SkipGlasses -> {
                            prefs.phoneOnly = true
                            if (PhoneOnlySetup.TURNS_ON_TALK_ON_PHONE) prefs.talkOnThisPhone = true
                            revision.intValue++
                        }
                        // putDown lives in plain remember, not rememberSaveable, so it is lost
                        // when the activity is recreated and setup may show again.
                        PhoneOnlySetup.LaterAnswer.PutDown -> putDown = true
                    }
                },
                beats = setup.beats,
                onBack = setup.back,
                onContinue = setup.proceed,
            ) { shown -> SetupStage(shown, app, prefs, revision, setup) }
        } else {
            // Shell is only reached once setup no longer raises itself or has been put down.
            Shell(app, hub, prefs, appearanceState)
        }
        // The hosts come after the setup screen or shell in the Box, so they draw above either;
        // they stay composed whichever branch is shown.
        FirstConversationHost()
        GlassesPairingHost()
        LocationPromptHost()
        // Opening a link can change what setup knows, so it is treated as an answer and bumps
        // revision.
        OpenLinkHost { revision.intValue++ }
        OutputViewerHost()
        SteerOverlay()
        ConversationAsks(app, hub)
    }
}

/** What setup shows now, and the ways along it. */
private class Setup(
    val step: OnboardingStep,
    val beats: List<glass.relay.bridge.onboarding.SetupBeat>,
    val leftHello: Boolean,
    val back: (() -> Unit)?,
    val proceed: (() -> Unit)?,
    val order: OrderLookup,
)

/** The retailer-order lookup setup runs for a signed-in account with no receipt and no box. */
private class OrderLookup(
    val outcome: OrderCode.Outcome?,
    val lookingUp: Boolean,
    val lookedUpFor: String?,
    val retry: () -> Unit,
)

/**
 * Works out the setup step from what the account, the prefs, the glasses and the box vouch for
 * ([OnboardingStep.of]), walks it ([SetupWalk]) and publishes it ([SetupSheet]).
 */
@Composable
private fun rememberSetup(app: RelayApplication, prefs: RelayPrefs, revision: MutableIntState): Setup {
    /**
     * Reading intValue here makes this composable recompose on every bump, and rev is a key of the
     * facts below, so a bump rebuilds them even when no other key changed.
     */
    val rev = revision.intValue
    val claim by app.claimant.status.collectAsState()
    val foundFor by app.claimant.foundFor.collectAsState()
    val account = app.account.state
    val session = app.account.session
    /**
     * Null while signed out; it keys both the claim effect and the order lookup.
     */
    val userId = session?.userId

    // Signed in, the account's box is looked up and claimed.
    LaunchedEffect(userId) {
        // Runs on first composition and on every change of user. The claim is only asked for when
        // signed in, but revision is bumped either way, so signing out also re-reads the facts.
        if (userId != null) app.claimant.claimIfNeeded(app.account.state)
        revision.intValue++
    }

    val hasBox = app.boxes.pairing.canDial
    /**
     * Counts only if the claimant found a box for this same user: a foundFor left from "u1" while
     * "u2" is signed in gives false.
     */
    val accountHasBox = userId != null && foundFor == userId
    val receipt = app.account.receipt
    // The meeting records that the agent was met; its end is read as another answer.
    val meeting by FirstConversationLauncher.request.collectAsState()

    /**
     * The order lookup's outcome, whether it is running, and which user it ran for; asked is
     * bumped by the retry handed to OrderStage.
     */
    var lookup by remember { mutableStateOf<OrderCode.Outcome?>(null) }
    var lookingUp by remember { mutableStateOf(false) }
    var lookedUpFor by remember { mutableStateOf<String?>(null) }
    var asked by remember { mutableIntStateOf(0) }
    val asks = OrderCode.asks(session != null, receipt != null, hasBox || accountHasBox)
    LaunchedEffect(userId, asks, asked) {
        // Skips when no lookup is wanted, or when this user was already looked up and no retry has
        // been asked. Trace: first run for "u1" (lookedUpFor null) looks up and sets lookedUpFor
        // "u1"; a later rerun for "u1" with asked 0 returns at once; a retry makes asked 1 and
        // runs it again. Once asked is above 0 the guard never skips again, so any later change of
        // userId or asks starts a fresh lookup.
        if (!asks || (lookedUpFor == userId && asked == 0)) return@LaunchedEffect
        // lookingUp feeds facts.lookingUpOrder while the call is in flight.
        lookingUp = true
        val found = RelayApplication.redeem(app).fromOrder()
        // Only a Found outcome writes anything: each key and value from OrderCode.toKeep(phone,
        // name) goes into the "relay" prefs; other outcomes apply an empty edit.
        app.getSharedPreferences("relay", Context.MODE_PRIVATE).edit().apply {
            (found as? OrderCode.Outcome.Found)?.let { f -> OrderCode.toKeep(f.phone, f.name).forEach { (k, v) -> putString(k, v) } }
        }.apply()
        // All three states are set before revision is bumped, so the rebuilt facts see the new
        // outcome and lookingUp false together.
        lookup = found
        lookedUpFor = userId
        lookingUp = false
        revision.intValue++
    }

    val replaying = prefs.replayingSetup
    /**
     * The same "relay" prefs file the order lookup writes; here it is read for HELLO_LEFT when the
     * Setup is built.
     */
    val stored = app.getSharedPreferences("relay", Context.MODE_PRIVATE)
    /**
     * Only these keys rebuild the facts. Everything else read inside (account, receipt, hasBox,
     * the prefs fields, the computers) is picked up only when one of them changes, which is why
     * answers that change those values bump revision. meeting is a key only: its change makes
     * hasMetAgent be read again.
     */
    val facts = remember(rev, claim, foundFor, lookup, lookingUp, meeting) {
        SetupFacts.of(
            account = account,
            glassesPaired = SetupReplay.glassesPaired(prefs.glassesName != null, replaying, prefs.replayGlasses),
            receipt = receipt,
            home = prefs.home,
            hasBox = hasBox,
            hasMetAgent = prefs.hasMetAgent,
            accountHasBox = accountHasBox,
            computerOffered = prefs.computerOffered,
            computerJoined = SetupPlan.computerJoined(app.yourAI.computers.value.computers, replaying),
            welcomed = prefs.welcomed,
            phoneOnly = prefs.phoneOnly,
            lookingUpOrder = lookingUp,
            orderMissing = lookup != null && lookup !is OrderCode.Outcome.Found,
            review = session?.isReview == true,
        )
    }
    /**
     * The step the facts call for; the walk below decides whether it is actually shown yet.
     */
    val offered = OnboardingStep.of(facts)

    /**
     * SetupWalk and SetupProgress are plain objects kept across recompositions, not Compose state:
     * changing them redraws nothing by itself, hence moved.
     */
    val walk = remember { SetupWalk() }
    val progress = remember { SetupProgress() }
    var moved by remember { mutableIntStateOf(0) }
    val shown = remember(offered, moved) {
        // Recomputed when offered or moved changes. Show lands on the step, AwaitContinue holds it
        // until the user continues, Stay leaves the walk as it was. The walk's shown step wins;
        // offered is used only while the walk has none.
        when (val move = walk.decide(offered, facts.signedIn, replaying = replaying, orderFound = facts.orderFound)) {
            is SetupWalk.Move.Show -> walk.land(move.step)
            is SetupWalk.Move.AwaitContinue -> walk.hold(move.step)
            SetupWalk.Move.Stay -> Unit
        }
        walk.shown ?: offered
    }
    /**
     * Runs once per change of shown or facts. SetupPlan.see gives a new beatsSeen value, or null
     * when nothing is new, and prefs are written only in the first case; progress then lands the
     * step and its beats are returned.
     */
    val beats = remember(shown, facts) {
        val seen = SetupPlan.seen(prefs.beatsSeen)
        SetupPlan.see(shown, seen)?.let { prefs.beatsSeen = it }
        progress.land(shown, seen, SetupPlan.ahead(facts))
        progress.beats
    }
    /**
     * Publishes the shown step and its beats each time either changes.
     */
    LaunchedEffect(shown, beats) { SetupSheet.published(shown, beats) }
    /**
     * Keyed on Unit, so SetupSheet loads from prefs once, on first composition.
     */
    LaunchedEffect(Unit) { SetupSheet.load(prefs) }

    /**
     * leftHello is read from prefs at each recomposition, not observed, so a change to it shows on
     * the next recomposition. back is null when the walk has no previous step, and proceed is null
     * unless the walk holds for Continue; both bump moved so shown is recomputed.
     */
    return Setup(
        step = shown,
        beats = beats,
        leftHello = stored.getBoolean(HELLO_LEFT, false),
        back = walk.previous?.let { { walk.back(); moved++ } },
        proceed = if (walk.holdsForContinue) ({ walk.proceed(); moved++ }) else null,
        order = OrderLookup(lookup, lookingUp, lookedUpFor) { asked++ },
    )
}

/** One setup step's own screen. */
@Composable
private fun SetupStage(
    step: OnboardingStep,
    app: RelayApplication,
    prefs: RelayPrefs,
    revision: MutableIntState,
    setup: Setup,
) {
    // Every answer ends in next: the bump is what makes rememberSetup read the changed prefs and
    // move on.
    val next: () -> Unit = { revision.intValue++ }
    when (step) {
        // welcomed is written before next(), so the recomputed facts already see it.
        OnboardingStep.Welcome -> WelcomeWithConsent(onStart = {
            prefs.welcomed = true
            next()
        })
        OnboardingStep.SignIn -> SetupSignIn(onSignedIn = next)
        OnboardingStep.ConnectGlasses -> {
            // Same effect as "Not now" answering SkipGlasses in AppContent.
            val phoneOnly: () -> Unit = {
                prefs.phoneOnly = true
                if (PhoneOnlySetup.TURNS_ON_TALK_ON_PHONE) prefs.talkOnThisPhone = true
                next()
            }
            // Bluetooth is asked for first; the finding part shows once it may look.
            SetupGlassesStage(prefs, { remember(prefs, revision) { RelayAppContent(prefs, phoneOnly, revision) }.Content() }, phoneOnly, offersEarbuds = true, asksOnArrival = true)
        }
        // Both steps share one stage fed by the lookup in rememberSetup; onRetry bumps asked
        // there, which reruns the lookup even for the same user.
        OnboardingStep.Redeem, OnboardingStep.FindingOrder -> OrderStage(
            signedInAs = app.account.email,
            lookup = setup.order.outcome,
            lookingUp = setup.order.lookingUp,
            lookedUpFor = setup.order.lookedUpFor,
            onRetry = setup.order.retry,
            onRedeemed = next,
            onSignedIn = next,
        )
        is OnboardingStep.AwaitingBox -> ComputerWaitStage(
            mailed = prefs.installMailed,
            onMailed = { prefs.installMailed = true },
            onClaimed = next,
            onHomeSaved = { home ->
                prefs.home = home
                next()
            },
        )
        // Skipping records computerOffered before next, so the facts can move past this step;
        // joining just re-reads them.
        OnboardingStep.AddComputer -> SetupComputerStage(
            onJoined = next,
            onSkip = {
                prefs.computerOffered = true
                next()
            },
        )
        OnboardingStep.MeetAgent -> {
            // Meeting the agent is the first conversation's own cover; without a box it waits for one.
            val context = LocalContext.current
            // Read during composition rather than collected, so it changes here when this
            // recomposes, e.g. after MeetReadyWatch bumps revision.
            val hasBox = app.boxes.pairing.canDial
            val meeting by FirstConversationLauncher.request.collectAsState()
            // The microphone grant is checked at the moment the meeting opens, not when this step
            // was composed.
            val meet = {
                val mic = ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) ==
                    PackageManager.PERMISSION_GRANTED
                FirstConversationLauncher.open(MeetRequest(MeetOrigin.Setup, mic, prefs.computerAnswer))
            }
            // Reruns when hasBox flips. Without a box the current time is kept as a held tap; once
            // the box arrives the meeting opens, unless a request is already open. Trace: waiting,
            // box becomes dialable, hasBox false to true, meet() runs if request.value is null.
            LaunchedEffect(hasBox) {
                if (!hasBox) SetupSheet.keepTap(prefs, System.currentTimeMillis())
                else if (FirstConversationLauncher.request.value == null) meet()
            }
            // The wait MeetWhenReady describes, as the time passes and the box's build (app.boxBuild) is heard.
            val since = MeetWhenReady.waitingSince(SetupSheet.waitingSince.collectAsState().value)
            val claim by app.claimant.status.collectAsState()
            // The same test as accountHasBox in rememberSetup: the found box must belong to the
            // signed-in user.
            val rowFound = app.claimant.foundFor.collectAsState().value.let { it != null && it == app.account.session?.userId }
            val heard by app.boxBuild.heard.collectAsState()
            val from = BoxStatusWait.countsFrom(app.account.receipt?.redeemedAt, since)
            // Each write of now by the loop below recomposes this page, so the wait line's minutes
            // and the held-tap check move on.
            var now by remember { mutableStateOf(System.currentTimeMillis()) }
            // The loop reads the latest start, not restarting on it: a restart would drop an ask in flight.
            val asksFrom by rememberUpdatedState(from)
            // hasBox is captured when the effect launches, so within one run the loop condition
            // never changes: with no box it runs until the key changes and the effect is
            // cancelled; with a box it does not loop at all. Each pass asks for the box's build if
            // due, then waits LOOKS_EVERY_MS.
            LaunchedEffect(hasBox) {
                while (!hasBox) {
                    now = System.currentTimeMillis()
                    app.boxBuild.askIfDue(app.account.session?.userId, asksFrom, now)
                    delay(BoxStatusWait.LOOKS_EVERY_MS)
                }
            }
            // The stage comes from whether a claim is being asked, whether this user's row was
            // found, and whether the box is heard building.
            val stage = MeetWhenReady.stage(claim == ClaimStatus.Asking, rowFound, heard.building)
            // MeetWhenReady picks the button from the box, the held tap, the time and the stage
            // (with a failed claim's resource name); BoxStatusWait.button may then change it from
            // what the box said.
            val button = BoxStatusWait.button(
                MeetWhenReady.button(hasBox, MeetWhenReady.heldTap(since, now), now, stage, (claim as? ClaimStatus.Failed)?.resourceName),
                heard.said,
            )
            // Under the meeting, the step's own page: the wait for the box (MeetReadyWatch claims it while a tap is
            // held; with none held, or on Try again, the button holds a fresh one), or the way back into a meeting put down.
            if (!hasBox || meeting == null) Column(
                Modifier.fillMaxSize().padding(horizontal = LocalPageGutter.current.dp, vertical = 32.dp),
                verticalArrangement = Arrangement.spacedBy(24.dp),
            ) {
                // step.glyph must be non-null for MeetAgent here, or the !! throws. The title is
                // the meeting's once there is a box, the setting-up title before.
                StepHeader(glyphOf(step.glyph!!), stringResource(if (hasBox) R.string.onboarding_title_meet_agent else R.string.setup_ready_setting_up))
                // Start shows the start label, Getting ready its stage's word and is disabled, and
                // every other face (Slow, Failed) offers Try again.
                PillButton(
                    when (button) {
                        MeetWhenReady.Button.Start -> stringResource(R.string.onboarding_start)
                        is MeetWhenReady.Button.GettingReady -> keyed(button.stage.wordKey)
                        else -> keyed(MeetWhenReady.TRY_AGAIN_KEY)
                    },
                    primary = true,
                    enabled = button !is MeetWhenReady.Button.GettingReady,
                    onClick = {
                        if (hasBox) meet()
                        else {
                            // The old held tap is dropped before a new one is kept with the
                            // current time.
                            SetupSheet.forgetTap(prefs)
                            SetupSheet.keepTap(prefs, System.currentTimeMillis())
                        }
                    },
                    id = "onboarding.meet.start",
                    kind = ControlKind.GO,
                )
                // The line under the button appears only while there is no box. Getting ready
                // prefers the line BoxStatusWait picks from what the box said, and otherwise
                // formats the wait line's text with its minutes; Slow and Failed show their own
                // lines; Start shows none.
                if (!hasBox) when (button) {
                    MeetWhenReady.Button.Start -> null
                    is MeetWhenReady.Button.GettingReady -> BoxStatusWait.lineKey(stage, heard.said)?.let { keyed(it) }
                        ?: MeetWhenReady.waitLine(stage, from, now).let { keyed(it.key).format(it.minutes) }
                    MeetWhenReady.Button.Slow -> keyed(MeetWhenReady.SLOW_LINE_KEY)
                    is MeetWhenReady.Button.Failed -> keyed(button.reasonKey)
                }?.let { line -> Text(line, style = RelayType.body, color = Palette.inkMid) }
                // Only a held tap is watched for and starts the meeting by itself (MeetWhenReady.watches, startsNow):
                // the Getting ready face says so, and Start, which holds none, says nothing under it.
                if (button is MeetWhenReady.Button.GettingReady) Text(keyed(MeetWhenReady.STARTS_BY_ITSELF_KEY), style = RelayType.body, color = Palette.inkMid)
            }
        }
        // Done has no page of its own.
        OnboardingStep.Done -> Unit
    }
}

/** The shell: the tab in front with its stack, the tab bar, the settings sheet and the ways in. */
@Composable
private fun Shell(
    app: RelayApplication,
    hub: ConversationHub,
    prefs: RelayPrefs,
    appearanceState: MutableState<AppearanceChoice>,
) {
    val context = LocalContext.current
    // Reads of nav come from the collected flow; each "nav = ..." goes through the binding's
    // setValue. The binding is remembered per hub, so all the composables handed it share one.
    val navState = hub.shell.nav.collectAsState()
    val navBinding = remember(hub) { ShellBinding(navState, hub.shell) }
    var nav by navBinding
    TrackScreen(nav.frontScreen)

    // These are handed on as State objects, so the value is read inside the screens that use them
    // and a change recomposes those screens rather than the whole shell.
    val feedState = hub.feed.collectAsState()
    val conversationState = hub.state.collectAsState()
    val jobsState = hub.jobs.collectAsState()
    val lifeState = hub.life.collectAsState()
    val peopleState = hub.people.collectAsState()
    val connectorsState = app.yourAI.connectors.collectAsState()
    val fitnessState = hub.fitness.collectAsState()
    val financeState = hub.finance.collectAsState()
    val quietState = hub.quiet.collectAsState()
    val workState = hub.work.collectAsState()
    val voiceState = hub.voice.collectAsState()
    val wake by app.wakeStatus.collectAsState()
    val recording by CaptureBus.live.collectAsState()

    val checkInAsked = remember { mutableStateOf<String?>(null) }
    val revealAsked = remember { mutableStateOf<String?>(null) }
    val workAsked = remember { mutableStateOf<WorkAsked?>(null) }
    val goalsRevealing = remember { mutableStateOf(false) }
    // Seeded from prefs once per Shell composition; setQuiet changes the local value and tells the
    // hub.
    var quiet by remember { mutableStateOf(prefs.quiet) }
    val setQuiet: (Boolean) -> Unit = { on ->
        quiet = on
        hub.setQuiet(on)
    }

    // A null page opens the settings sheet at its root rows.
    val openSettings: (SettingsPage?) -> Unit = { page -> nav = nav.openSettings(page) }
    val keyboardAway = rememberKeyboardAway()
    ShellKeyboardWatch(nav, null)

    // The result decides the talk: granted opens voice, refused tells the hub, which can leave the
    // MicrophoneOff fault that talk reads next time.
    val askMicrophone = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) hub.openVoice() else hub.voiceRefused()
    }
    // Talk asked for consent: once it is given, the sheet goes and the talk carries on.
    val talkWaits = remember { mutableStateOf(false) }
    // talkWaits is cleared whenever the sheet closes, so a consent reached later from the settings
    // counts as Record my day, not as talk.
    LaunchedEffect(nav.settingsShown) { if (!nav.settingsShown) talkWaits.value = false }
    // The microphone goes to VoiceDoor as one of three states: Granted if the permission is held,
    // Denied if the voice session's fault is MicrophoneOff, otherwise Undetermined.
    val talk: () -> Unit = {
        val voice = hub.voice.value
        val mic = ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED
        // Once refused, the microphone is allowed on the Permissions page rather than asked for again.
        val refused = voice.session.fault == VoiceFault.MicrophoneOff
        when (VoiceDoor.of(false, prefs.consentGiven, if (mic) VoiceDoor.Microphone.Granted else if (refused) VoiceDoor.Microphone.Denied else VoiceDoor.Microphone.Undetermined, voice.session.active)) {
            VoiceDoor.Open -> hub.openVoice()
            VoiceDoor.AskMicrophone -> askMicrophone.launch(Manifest.permission.RECORD_AUDIO)
            // talkWaits is set before the Consent page opens, so accepting there closes the sheet
            // and calls talk again.
            VoiceDoor.AskConsent -> {
                talkWaits.value = true
                openSettings(SettingsPage.Consent)
            }
            VoiceDoor.MicrophoneOff -> openSettings(SettingsPage.Permissions)
            // Stop ends the running voice turn; ReturnToVoice does nothing here.
            VoiceDoor.Stop -> hub.endVoice()
            VoiceDoor.ReturnToVoice -> Unit
        }
    }

    val voice = voiceState.value
    // Built on every recomposition from the voice state, the prefs, the wake status and the
    // capture state; a missing agent name becomes an empty wake name.
    val listening = Listening.of(
        voiceTurnOpen = voice.session.active,
        muted = voice.muted,
        phoneMicrophone = prefs.talkOnThisPhone,
        wakeListening = wake.listening,
        wakeName = prefs.agentName.orEmpty(),
        recording = recording,
    )
    val headerWork = HeaderWork(workState.value.board, jobsState.value.sessions)

    // Back pops the settings sheet first, then the tab's stack.
    BackHandler(enabled = nav.canGoBack && !nav.settingsShown) { nav = nav.back() }

    WayInRoutes(app, hub, navBinding, workAsked, talk)
    LifeOpening(hub, navBinding, lifeState)

    // The battery card is shown once; later starts leave it to the settings.
    val battery = remember { !prefs.batteryPromptSeen }
    LaunchedEffect(battery) { if (battery) prefs.batteryPromptSeen = true }

    // Insets padding keeps the notices, content and tab bar clear of system bars and cutouts.
    Column(Modifier.fillMaxSize().windowInsetsPadding(WindowInsets.safeDrawing)) {
        CaptureStoppedNotice()
        ConsentUpdateHost()
        AppUpdateCard()
        if (battery) BatteryOptimisationCard()
        RelayShellContent(
            app, navBinding, hub, openSettings, prefs, keyboardAway, talk, quiet, setQuiet, listening,
            checkInAsked, revealAsked, feedState, conversationState, jobsState, lifeState, peopleState,
            connectorsState, fitnessState, financeState, quietState, workState, voiceState, headerWork,
            workAsked, goalsRevealing,
        )
        // The tab bar's tap goes through nav.select, which decides what selecting the tab in front
        // does.
        if (nav.showsTabBar) TabBar(nav.selected) { tab -> nav = nav.select(tab) }
    }
    // The voice notice shows whenever the voice state carries an end sentence; dismissing it goes
    // to the hub.
    voice.endSentence?.let { VoiceNotice(it, hub::dismissVoiceNotice) }
    // The sheet is a window of its own: it steps aside while the glasses' pairing shows, and comes
    // back when that closes.
    val pairing by GlassesPairing.open.collectAsState()
    // Composed only while the sheet is open and the glasses' pairing is not, so it leaves and
    // comes back with the pairing.
    if (nav.settingsShown && !pairing) SettingsSheet(app, prefs, navBinding, appearanceState, quiet, setQuiet, talkWaits, talk)
}

/** The five tabs. Reselecting the tab in front pops it to its root. */
@Composable
private fun TabBar(selected: ShellTab, onSelect: (ShellTab) -> Unit) {
    Row(
        Modifier.fillMaxWidth().background(Palette.raised).padding(vertical = 6.dp),
        horizontalArrangement = Arrangement.SpaceEvenly,
    ) {
        // Each shown tab takes an equal share of the row through weight(1f) and at least 48dp of
        // height.
        for (tab in ShellTab.shown) {
            val word = stringResource(tabWord(tab))
            Column(
                Modifier
                    .weight(1f)
                    .heightIn(min = 48.dp)
                    .tapClickable("shell.tab.${tab.name.lowercase()}", ControlKind.GO, label = word, role = Role.Tab) { onSelect(tab) },
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.Center,
            ) {
                ShellTabIcon(tab, word)
                // Only the selected tab's word uses the full ink colour; the rest use the mid ink.
                Text(word, style = RelayType.meta, color = if (tab == selected) Palette.ink else Palette.inkMid)
            }
        }
    }
}

/**
 * The when is exhaustive over ShellTab, so a new tab will not compile until it has a label here.
 */
private fun tabWord(tab: ShellTab): Int = when (tab) {
    ShellTab.Relay -> R.string.tab_relay
    ShellTab.Work -> R.string.tab_work
    ShellTab.Day -> R.string.tab_day
    ShellTab.Goals -> R.string.tab_goals
    ShellTab.Life -> R.string.tab_life
}

/**
 * The ways in the activity handed over: talk, a card, a piece of work, an order code, a pairing;
 * and a tapped notice's destination.
 */
@Composable
private fun WayInRoutes(
    app: RelayApplication,
    hub: ConversationHub,
    navBinding: ShellBinding,
    workAsked: MutableState<WorkAsked?>,
    talk: () -> Unit,
) {
    var nav by navBinding
    val wayIn by app.wayIn.collectAsState()
    var ask by remember { mutableStateOf<LinkAsk?>(null) }
    // The way in is cleared before it is handled, so it is handled once; the change to null reruns
    // this effect, which then returns at once.
    LaunchedEffect(wayIn) {
        val way = wayIn ?: return@LaunchedEffect
        app.wayIn.value = null
        when (way) {
            WayIn.Talk -> talk()
            is WayIn.Link -> when (val route = way.route) {
                is RelayRoute.Card -> nav = nav.copy(selected = ShellTab.Relay)
                is RelayRoute.Work -> when (val work = route.route) {
                    is WorkRoute.Proposal -> {
                        // seq is raised on each ask (e.g. 3 becomes 4), so asking for the same
                        // proposal id twice still gives a new value to observe.
                        workAsked.value = WorkAsked(work.id, (workAsked.value?.seq ?: 0) + 1)
                        nav = nav.openRunning()
                    }
                    is WorkRoute.Job -> nav = nav.push(ShellRoute.Job(work.id), ShellTab.Work)
                    is WorkRoute.Output -> OutputViewer.openOutput(work.id, work.version)
                }
                is RelayRoute.Pairing -> PairingLink.parse(route.text)?.let { ask = LinkAsk.Pair(it) }
                is RelayRoute.Redeem -> SetupSheet.raise(startsOnArrival = false)
                else -> Unit
            }
        }
    }
    // The same consume-then-handle pattern as the way in: consumed() is called before the target
    // is resolved.
    val opened by app.live.opened.collectAsState()
    LaunchedEffect(opened) {
        val open = opened ?: return@LaunchedEffect
        app.live.consumed()
        val feed = hub.feed.value
        // Done cards with an empty id are left out of the session-to-card map; if two cards share
        // a session, associate keeps the last one.
        val target = open.resolve(
            hub.jobs.value.sessions.map { it.id },
            feed.board.doneCards.filter { it.id.isNotEmpty() }.associate { it.session to it.id },
        )
        // Every target becomes a new nav value; Nowhere keeps the current one. People and Review
        // fall back to the tab's root page when they carry no call or no week.
        nav = when (target) {
            is LiveOpen.Target.Job -> nav.push(ShellRoute.Job(target.rowID), ShellTab.Work)
            is LiveOpen.Target.Done -> nav.push(ShellRoute.Done(target.id), ShellTab.Work)
            LiveOpen.Target.Conversation -> nav.select(ShellTab.Relay)
            LiveOpen.Target.Feed, LiveOpen.Target.Running -> nav.openRunning()
            is LiveOpen.Target.Notes -> nav.push(ShellRoute.Notes(target.id), ShellTab.Day)
            LiveOpen.Target.Finance -> nav.push(ShellRoute.Finance, ShellTab.Life)
            is LiveOpen.Target.People -> target.call?.let { nav.push(ShellRoute.Call(it), ShellTab.Life) } ?: nav.push(ShellRoute.People, ShellTab.Life)
            is LiveOpen.Target.TeardownCard -> nav.push(ShellRoute.TeardownCard(target.id), ShellTab.Goals)
            is LiveOpen.Target.Review -> target.week?.let { nav.push(ShellRoute.LoopReview(it), ShellTab.Goals) } ?: nav.select(ShellTab.Goals)
            is LiveOpen.Target.Progress, is LiveOpen.Target.Reveal -> nav.select(ShellTab.Goals)
            LiveOpen.Target.Nowhere -> nav
        }
    }
    // The view's answer replaces ask, so the view decides what shows next. Applying a link
    // refreshes the app link only when apply returns true.
    ask?.let { shown ->
        LinkAskView(shown, onAnswer = { ask = it }) { link ->
            app.boxes.apply(link.record, link.token).also { if (it) app.appLink.refresh() }
        }
    }
}

/** The sheets the box can raise over anything: approvals, a sign-in, a number to save. */
@Composable
private fun ConversationAsks(app: RelayApplication, hub: ConversationHub) {
    val state by hub.state.collectAsState()
    // These sheets are not exclusive: approvals, a secret request and a number proposal can each
    // be composed at once.
    if (state.approvals.isNotEmpty()) {
        ApprovalSheet(state.approvals) { request, decision -> hub.answerApproval(request.id, decision) }
    }
    state.secret?.let { request ->
        SecretSheet(request, onSend = { hub.provideSecret(request.id, it) }, onDecline = { hub.declineSecret(request.id) })
    }
    // Saving the number runs the saver in a fresh coroutineScope tied to the onSave call.
    state.number?.let { proposal ->
        NumberProposalSheet(
            proposal = proposal,
            email = app.account.email,
            onSave = { words -> coroutineScope { ProposedNumberSaver(hub, proposal, words)(this) } },
            onDecline = { hub.declineNumber(proposal.requestID) },
            onClose = { hub.closeNumber(proposal.requestID) },
        )
    }
}

/** The settings sheet: the root rows, or the page on top of its stack. */
@Composable
private fun SettingsSheet(
    app: RelayApplication,
    prefs: RelayPrefs,
    navBinding: ShellBinding,
    appearanceState: MutableState<AppearanceChoice>,
    quiet: Boolean,
    setQuiet: (Boolean) -> Unit,
    talkWaits: MutableState<Boolean>,
    talk: () -> Unit,
) {
    var nav by navBinding
    val context = LocalContext.current
    // With no settings stack, nothing is composed at all.
    val pages = nav.settings ?: return
    val push: (SettingsPage) -> Unit = { page -> nav = nav.pushSettings(page) }
    val pop: () -> Unit = { nav = nav.popSettings() }
    // The computer or connector kind the page on top is about, which the page route doesn't carry.
    var subject by rememberSaveable { mutableStateOf("") }
    // The page route carries no subject, so it is stored first and then the page is pushed; the
    // Computer, NeverLookAt and connector pages read it back.
    val open: (SettingsPage, String) -> Unit = { page, about ->
        subject = about
        push(page)
    }
    // skipPartiallyExpanded opens the sheet straight to full height.
    val sheet = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    val glasses = app.glasses.status.collectAsState()
    var revision by remember { mutableIntStateOf(0) }
    var reported by remember { mutableStateOf<AppActivityRows.Answer?>(null) }
    var draft by remember { mutableStateOf<BugReportPicture.Draft?>(null) }
    val scope = rememberCoroutineScope()
    // One billing object is remembered for the sheet, so the subscription and credits pages share
    // it.
    val billing = remember { BillingKnown() }
    // Asked, from Record my day's switch or its consent, for what blocks recording; it starts once nothing does.
    val askCapture = rememberTrackedLauncher("picker.permission", ActivityResultContracts.RequestMultiplePermissions()) {
        if (RelayCaptureService.blockingPermissions(context).isEmpty()) RelayCaptureService.start(context, true)
    }
    // The colour of the blank card a report's picture gets when the screen may not be copied.
    val card = Palette.raised.toArgb()

    // Dismissing the sheet closes the whole settings stack; back inside it pops only the page on
    // top.
    ModalBottomSheet(onDismissRequest = { nav = nav.closeSettings() }, sheetState = sheet, containerColor = Palette.ground) {
        BackHandler { pop() }
        // An empty stack shows the root rows.
        when (pages.lastOrNull()) {
            null -> Column(Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).padding(16.dp)) {
                remember(revision) { SettingsRootContent(revision, push, context, app, prefs, glasses) }()
                // Appearance is written to prefs and to the state the activity's theme reads, so
                // the change applies at once and is kept. A bug report's picture is made only when
                // the context is an Activity, and setting draft brings up the report sheet.
                SettingsRootContent(
                    push = push,
                    appearance = appearanceState.value,
                    onAppearance = { choice ->
                        prefs.appearance = choice
                        appearanceState.value = choice
                    },
                    email = app.account.email,
                    context = context,
                    prefs = prefs,
                    onSomethingWrong = {
                        val activity = context as? Activity ?: return@SettingsRootContent
                        scope.launch { draft = BugReportPicture.make(activity, AppEvents.shared.screensInFront, card) }
                    },
                    reported = reported,
                    app = app,
                    quiet = quiet,
                    onQuiet = setQuiet,
                    billing = billing,
                    askCapture = askCapture,
                )
            }
            // The origin is Talk only when talk asked for this consent.
            SettingsPage.Consent -> ConsentScreen(
                if (talkWaits.value) ConsentOrigin.Talk else ConsentOrigin.RecordDay,
                onAccept = {
                    prefs.consentGiven = true
                    app.wakeWord.consentChanged(true)
                    if (talkWaits.value) {
                        // Closing the sheet before talk() means talk sees consent given and no
                        // sheet; talkWaits is cleared afterwards by the effect in Shell once the
                        // sheet is gone.
                        nav = nav.closeSettings()
                        talk()
                    } else {
                        // Not from talk: the Consent page is popped and recording carries on.
                        pop()
                        // Carry on as the Record my day switch does.
                        startRecordDay(context, askCapture)
                    }
                },
                onDecline = {
                    if (talkWaits.value) nav = nav.closeSettings() else pop()
                    talkWaits.value = false
                },
            )
            SettingsPage.Glasses -> GlassesPage()
            SettingsPage.Name -> WakeWordScreen(prefs)
            // Bumps the sheet's own revision so the root rows are built again after signing in.
            SettingsPage.SignIn -> SignInScreen(onSignedIn = {
                revision++
                pop()
            })
            SettingsPage.Sound -> SoundPage()
            SettingsPage.Translate -> TranslatePage()
            SettingsPage.Jobs -> WorkSettingsPage()
            SettingsPage.Subscription -> SubscriptionScreen(billing)
            SettingsPage.Credits -> CreditsScreen(billing)
            SettingsPage.PhoneNumber -> PhoneNumberPage()
            // Signing out only pops; deleting closes the sheet and raises setup without starting
            // on arrival.
            SettingsPage.Account -> AccountPage(
                onPhoneNumber = { push(SettingsPage.PhoneNumber) },
                onSignedOut = pop,
                onDeleted = {
                    // The account and its box are gone: setup starts again from signing in.
                    nav = nav.closeSettings()
                    SetupSheet.raise(startsOnArrival = false)
                },
            )
            SettingsPage.YourAI -> YourAIPage(onPersonality = { push(SettingsPage.Personality) }, onJobs = { push(SettingsPage.Jobs) })
            SettingsPage.Personality -> PersonalityPage(prefs)
            SettingsPage.Phones -> PhonesPage()
            // Computer, connector group, app and site rows each store their name as the subject
            // before pushing their page.
            SettingsPage.Accounts -> AccountsPage(
                onComputer = { open(SettingsPage.Computer, it.name) },
                onAddComputer = { push(SettingsPage.AddComputer) },
                onGroup = { open(SettingsPage.ConnectorAccount, it) },
                onApp = { open(SettingsPage.ConnectorApp, it) },
                onSite = { open(SettingsPage.ConnectorSite, it) },
                onAsked = { nav = nav.closeSettings() },
            )
            SettingsPage.Computer -> ComputerPage(subject, onNeverLookAt = { push(SettingsPage.NeverLookAt) }, onGone = pop)
            SettingsPage.NeverLookAt -> NeverLookAtPage(subject)
            SettingsPage.AddComputer -> AddComputerSettingsPage(onDone = pop)
            SettingsPage.ConnectorAccount -> ConnectorAccountPage(subject, onGone = pop)
            SettingsPage.ConnectorApp -> ConnectorAppPage(subject, onGone = pop)
            SettingsPage.ConnectorSite -> ConnectorSitePage(subject, onGone = pop)
            SettingsPage.Permissions -> PermissionsPage(prefs)
            SettingsPage.Advanced -> AdvancedPage()
        }
    }
    // Both send paths file the report, with or without the picture, store the answer in reported
    // for the root rows, and drop the draft; closing drops it without filing.
    draft?.let { picture ->
        BugReportSheet(
            draft = picture,
            onSendWith = { diag ->
                reported = AppActivityRows.fileReport(picture.png, diag = diag)
                draft = null
            },
            onSendWithout = { diag ->
                reported = AppActivityRows.fileReport(null, diag = diag)
                draft = null
            },
            onClose = { draft = null },
        )
    }
}

/** The prefs flag set once the first hello has been left. */
private const val HELLO_LEFT = "onboarding.helloLeft"
