/*
 * Chooses the single invite that the launch screen shows and draws it in one of two places.
 * rememberConversationInvite collects the conversation, launcher request, setup-sheet flows, box
 * build status, lifecycle and a phone-number lookup, then passes each candidate card to
 * LaunchInvite.of and wraps the result in ConversationInvite. SetupLineCard draws invites that are
 * not drawnAtFoot as a wide row that raises the setup sheet. MeetInviteCard draws Later cards that
 * are drawnAtFoot: a tap starts a first conversation after a microphone check, and "not now"
 * writes a flag to the "relay" preferences and then calls state.again().
 */
package glass.relay.app.ui

import android.Manifest
import android.content.Context
import android.content.SharedPreferences
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.KeyboardArrowRight
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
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
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.currentStateAsState
import glass.relay.app.R
import glass.relay.app.RelayApplication
import glass.relay.app.RelayPrefs
import glass.relay.app.account.MetCheckpointStore
import glass.relay.app.meet.FirstConversationLauncher
import glass.relay.app.meet.FirstConversationModel
import glass.relay.app.meet.MeetOrigin
import glass.relay.app.meet.MeetRequest
import glass.relay.app.meet.SetupSheet
import glass.relay.app.telemetry.Diag
import glass.relay.app.telemetry.rememberTrackedLauncher
import glass.relay.app.telemetry.tapClickable
import glass.relay.bridge.diagnostics.AppJournal
import glass.relay.bridge.meet.GlassesLater
import glass.relay.bridge.meet.MeetJournal
import glass.relay.bridge.meet.SetUpRest
import glass.relay.bridge.onboarding.BoxStatusWait
import glass.relay.bridge.onboarding.GlassesArrive
import glass.relay.bridge.onboarding.LaterInvite
import glass.relay.bridge.onboarding.LaunchInvite
import glass.relay.bridge.onboarding.MeetWhenReady
import glass.relay.bridge.onboarding.MetCheckpoint
import glass.relay.bridge.onboarding.OnboardingStep
import glass.relay.bridge.onboarding.SetupPlan
import glass.relay.bridge.people.MobileNumberLookup
import glass.relay.bridge.people.MyNumberCard
import glass.relay.bridge.steer.ControlKind
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/**
 * Recomposes whenever any collected flow emits, but the invite itself is rebuilt only when one of
 * the keys of the remember below changes. Values read inside that block, such as preference flags
 * and model.facts(), therefore show up only after one of those keys moves.
 */
@Composable
fun rememberConversationInvite(hasBox: Boolean): ConversationInvite {
    val context = LocalContext.current
    val model = remember { FirstConversationModel.of(context) }
    val prefs = remember { RelayPrefs(context) }
    // This is the same "relay" file that MeetInviteCard writes its dismiss flags and the
    // connect-glasses hide time to, so the key names in both functions must stay in step.
    val sharedPrefs = remember { context.getSharedPreferences("relay", Context.MODE_PRIVATE) }
    val conversation by model.conversation.collectAsState()
    val request by FirstConversationLauncher.request.collectAsState()
    // The number itself carries no meaning. It is only a remember key that is bumped to force the
    // invite to be recomputed, here by the "glasses.name" listener and by the callback given to
    // ConversationInvite.
    var glassesNameVersion by remember { mutableIntStateOf(0) }
    // SharedPreferences keeps its change listeners through weak references. Holding the listener
    // in this effect keeps it alive for as long as the composable is on screen, and onDispose
    // removes it.
    DisposableEffect(Unit) {
        val listener = SharedPreferences.OnSharedPreferenceChangeListener { prefs, key ->
            if (key == "glasses.name") glassesNameVersion++
        }
        sharedPrefs.registerOnSharedPreferenceChangeListener(listener)
        onDispose { sharedPrefs.unregisterOnSharedPreferenceChangeListener(listener) }
    }
    val setupStep by SetupSheet.step.collectAsState()
    val beats by SetupSheet.beats.collectAsState()
    val waitingSince by SetupSheet.waitingSince.collectAsState()
    val app = remember { RelayApplication.from(context) }
    val ready by app.boxBuild.heard.collectAsState()
    val heard = ready.said
    val lifecycleOwner = LocalLifecycleOwner.current
    val resumed by lifecycleOwner.lifecycle.currentStateAsState()
    // This is true only at RESUMED, so it turns false as soon as the screen is paused.
    val isResumed = resumed.isAtLeast(Lifecycle.State.RESUMED)
    // While in front, ask the box for its build status every ten seconds as long as a count applies.
    LaunchedEffect(hasBox, isResumed, setupStep) {
        // When the screen leaves RESUMED, the key change cancels the running loop and restarts the
        // effect with false, so no status requests go out while in the background.
        while (isResumed) {
            val sentAt = app.account.receipt?.redeemedAt
            // When no count applies, the null result ends the loop. The effect then stays idle
            // until hasBox, the resumed state or the setup step changes. sentAt is null when the
            // account has no receipt.
            val count = BoxStatusWait.conversationCountsFrom(setupStep, hasBox, sentAt) ?: break
            // Whether a request is actually sent is decided inside askIfDue from the count and the
            // current time. This loop only offers it a chance every ten seconds.
            app.boxBuild.askIfDue(app.account.state.session?.userId, count, System.currentTimeMillis())
            delay(10_000L)
        }
    }
    // Like glassesNameVersion, this is used only as a key: each increment makes the waiting card,
    // which depends on the current time, get recomputed.
    var minute by remember { mutableIntStateOf(0) }
    // Ticks once a minute so the waiting card is recomputed.
    LaunchedEffect(waitingSince, hasBox) {
        // The condition is checked before each wait, so the loop never starts when nothing is
        // being watched. It stops after the tick in which watches turns false.
        while (MeetWhenReady.watches(MeetWhenReady.waitingSince(waitingSince), hasBox, System.currentTimeMillis())) {
            delay(60_000L)
            minute++
        }
    }
    // Both values are re-read from the account only when setupStep changes. A sign-in or sign-out
    // that happens without a step change is therefore not picked up here.
    val signedInAs = remember(setupStep) { RelayApplication.account(context).state.session?.userId }
    val isReviewer = remember(setupStep) { RelayApplication.account(context).state.session?.isReview == true }
    var numberLookup by remember { mutableStateOf<MobileNumberLookup?>(null) }
    // The lookup is cleared first, so a number fetched for an earlier account or step never stays
    // on screen. It is fetched only when setup is Done and someone is signed in.
    LaunchedEffect(signedInAs, setupStep == OnboardingStep.Done) {
        numberLookup = null
        if (setupStep != OnboardingStep.Done || signedInAs == null) return@LaunchedEffect
        // The server read runs on the IO dispatcher. The result is written back into composition
        // state once it arrives.
        numberLookup = withContext(Dispatchers.IO) { mobileNumberLookup(context) }
    }

    val invite = remember(conversation, glassesNameVersion, hasBox, request, setupStep, waitingSince, minute, numberLookup, heard) {
        val facts = model.facts()
        val glasses = prefs.glassesName != null
        val met = prefs.hasMetAgent ||
            MetCheckpoint.metBefore(
                MetCheckpointStore(context).read(),
                RelayApplication.account(context).state.session?.userId,
                prefs.replayingSetup
            )
        // While a first-conversation request is pending, no invite is shown at all.
        if (request != null) null
        else LaunchInvite.of(
            setupStep,
            MeetWhenReady.card(setupStep, hasBox, MeetWhenReady.waitingSince(waitingSince), System.currentTimeMillis(),
                BoxStatusWait.explains(heard)),
            conversation.showsFinishCard(facts),
            GlassesArrive.offers(
                hasBox = hasBox,
                met = met,
                glassesPaired = glasses,
                boughtGlasses = if (RelayApplication.account(context).receipt != null) true else null,
                review = model.review,
                nowMs = System.currentTimeMillis(),
                hiddenUntilMs = sharedPrefs.getLong("meet.connectGlassesUntil", 0)
            ),
            SetUpRest.offers(
                step = OnboardingStep.Done,
                hasBox = hasBox,
                met = met,
                conversation = conversation,
                dismissed = sharedPrefs.getBoolean("meet.setupRestDismissed", false)
            ),
            GlassesLater.offers(
                conversation = conversation,
                glassesPaired = glasses,
                facts = facts,
                answered = sharedPrefs.getBoolean("meet.glassesLater", false)
            ),
            MyNumberCard.offers(
                setupStep = setupStep,
                signedIn = signedInAs != null,
                reviewer = isReviewer,
                lookup = numberLookup,
                putAway = prefs.numberCardPutAway
            )
        )
    }

    // The line key drives both the status line under the card and the notification prompt below. A
    // null key means no status line is shown.
    val lineKey = BoxStatusWait.cardLineKey(invite, hasBox, heard)
    val askedForNotifications = remember { mutableStateOf(false) }
    // The prompt is offered only while a status line is showing and the box status calls for it.
    // The answer it reports is kept in askedForNotifications.
    AskNotificationsWhileWaiting(
        waiting = BoxStatusWait.asksNotificationsWhileWaiting(hasBox, app.boxBuild.heard.collectAsState().value) && lineKey != null,
        onPromise = { askedForNotifications.value = it }
    )

    val promisesToTell = askedForNotifications.value

    // The trailing lambda bumps glassesNameVersion. It is the path by which state.again() makes
    // the invite above be recomputed.
    return remember(invite, beats, waitingSince, lineKey, promisesToTell) {
        ConversationInvite(invite, beats, waitingSince, lineKey, promisesToTell) { glassesNameVersion++ }
    }
}

/**
 * Draws nothing when there is no invite or when the invite belongs at the foot. Those cases are
 * handled by MeetInviteCard.
 */
@Composable
fun SetupLineCard(state: ConversationInvite) {
    val card = state.invite?.takeIf { !it.drawnAtFoot } ?: return
    val context = LocalContext.current
    val app = remember { RelayApplication.from(context) }
    val hero = card.hero
    // A journal entry is written once for each distinct lineKey. cardJournal returning null means
    // nothing is recorded.
    LaunchedEffect(state.lineKey) {
        BoxStatusWait.cardJournal(state.lineKey, System.currentTimeMillis())?.let(AppJournal.shared::record)
    }
    val tap: () -> Unit = {
        if (card == LaunchInvite.Later(LaterInvite.MeetReady)) {
            val now = System.currentTimeMillis()
            // This is null when no waiting start is recorded, so the journal entry then carries no
            // duration.
            val seconds = MeetWhenReady.waitingSince(state.waitingSince)?.let { MeetJournal.seconds(it, now) }
            AppJournal.shared.record(MeetWhenReady.journal(MeetWhenReady.Away.CardTapped, seconds, now))
            app.live.takeDown("meet.ready")
            SetupSheet.raise(true)
        } else SetupSheet.raise(false)
    }
    Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        modifier = Modifier.fillMaxWidth()
            .clip(RoundedCornerShape(24.dp)).background(Palette.surface)
            .tapClickable("meet.setup_line", ControlKind.GO, role = Role.Button, onClick = tap)
            .heightIn(min = if (hero) 88.dp else 56.dp)
            .padding(horizontal = 20.dp, vertical = if (hero) 20.dp else 12.dp)
    ) {
        // Cards without a glyph draw no icon. Hero cards get a large icon centred in a 48dp box,
        // and the others get a SymbolSquare.
        card.glyph?.let(::glyphOf)?.let {
            if (hero) Box(Modifier.width(48.dp), contentAlignment = Alignment.Center) {
                Icon(it, null, Modifier.size(width = 40.dp, height = 30.dp), tint = Palette.ink)
            }
            else SymbolSquare(it)
        }
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(stringResource(lineOf(card)), style = if (hero) RelayType.headline else RelayType.rowTitle, color = Palette.ink)
            // The key "setup_permission_work_done" maps to a fixed resource. Any other key is
            // looked up as a string resource by its name.
            BoxStatusWait.cardLineShown(state.lineKey, state.promisesToTell)?.let { shown ->
                Text(
                    stringResource(
                        if (shown == "setup_permission_work_done") R.string.setup_permission_work_done
                        else builtLineString(shown)
                    ),
                    style = RelayType.meta,
                    color = Palette.inkMid
                )
            }
            // Only Resume cards show progress, and only when the step has an ordinal among the
            // beats. For example, 5 beats with done = 2 draws two ink dots and three line dots.
            when (card) {
                is LaunchInvite.Resume -> SetupPlan.ordinal(card.step, state.beats)?.let { done ->
                    ProgressDots(state.beats.size, done, stringResource(R.string.onboarding_progress, done, state.beats.size))
                }
                else -> Unit
            }
        }
        Icon(Icons.AutoMirrored.Outlined.KeyboardArrowRight, null, Modifier.size(20.dp), tint = Palette.inkDim)
    }
}

/**
 * Screen readers hear only the summary, because clearAndSetSemantics replaces the semantics of the
 * dots. A negative total draws nothing, and a completed count at or above total fills every dot.
 */
@Composable
private fun ProgressDots(total: Int, completed: Int, summary: String) {
    Row(
        Modifier.clearAndSetSemantics { contentDescription = summary },
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top
    ) {
        repeat(maxOf(total, 0)) { index ->
            Box(
                Modifier.size(8.dp).clip(CircleShape)
                    .background(if (index < completed) Palette.ink else Palette.line)
            )
        }
    }
}

/**
 * The when has no else branch, so adding a new LaunchInvite or LaterInvite case will not compile
 * until it has a string here.
 */
private fun lineOf(invite: LaunchInvite): Int = when (invite) {
    LaunchInvite.SignIn -> R.string.launch_set_up_your_glasses
    LaunchInvite.Redeem -> R.string.launch_find_your_order
    is LaunchInvite.Resume -> R.string.onboarding_resume
    is LaunchInvite.Later -> when (invite.card) {
        LaterInvite.MeetReady -> R.string.setup_ready_title
        LaterInvite.MeetSettingUp -> R.string.setup_ready_setting_up
        LaterInvite.FinishSettingUp -> R.string.meet_finish_setting_up
        LaterInvite.ConnectGlasses -> R.string.glasses_arrive_title
        LaterInvite.GlassesLater -> R.string.meet_try_your_glasses
        LaterInvite.SetUpRest -> R.string.meet_set_up_the_rest
        LaterInvite.AddNumber -> R.string.setup_number_card
    }
}

@Composable
fun MeetInviteCard(state: ConversationInvite, onAddNumber: () -> Unit = {}) {
    // Only Later cards that are drawnAtFoot are drawn here. Everything else returns without
    // drawing.
    val card = (state.invite as? LaunchInvite.Later)?.card?.takeIf { it.drawnAtFoot } ?: return
    val context = LocalContext.current
    val model = remember { FirstConversationModel.of(context) }
    val sharedPrefs = remember { context.getSharedPreferences("relay", Context.MODE_PRIVATE) }
    if (card == LaterInvite.ConnectGlasses) {
        // "Not now" stores a hide-until time, which rememberConversationInvite reads as
        // hiddenUntilMs. Calling state.again() then makes that read happen right away.
        val connectHere = remember(sharedPrefs, state) { {
            sharedPrefs.edit()
                .putLong("meet.connectGlassesUntil", GlassesArrive.hiddenUntil(System.currentTimeMillis()))
                .apply()
            state.again()
        } }
        ConnectGlassesCard(onNotNow = connectHere)
        return
    }
    // Keeps the tapped origin while the microphone dialog is open, so the result callback knows
    // which conversation to start.
    var pending by remember { mutableStateOf<MeetOrigin?>(null) }
    val handoff = remember(model, sharedPrefs) { { origin: MeetOrigin, micAllowed: Boolean ->
        val computer = model.computer ?: sharedPrefs.getString("onboarding.meetComputer", null)
        FirstConversationLauncher.open(MeetRequest(origin, micAllowed, computer))
    } }
    // The conversation starts whether or not the permission is granted, with micAllowed set to the
    // result. Clearing pending stops a later result from starting it again.
    val permission = rememberTrackedLauncher("picker.permission", ActivityResultContracts.RequestPermission()) { granted ->
        pending?.let { handoff(it, granted) }
        pending = null
    }
    var glassesNotReady by remember { mutableStateOf(false) }
    // The "not ready" notice clears itself after eight seconds. Setting it to true again while it
    // is already true does not restart the timer, because the key does not change.
    LaunchedEffect(glassesNotReady) { if (glassesNotReady) { delay(8_000L); glassesNotReady = false } }
    val pick = remember(model, context, handoff, permission) { pick@{ origin: MeetOrigin ->
        if (origin == MeetOrigin.GlassesLater) {
            // "Try your glasses" starts only when the facts say START. Otherwise it shows the
            // notice and starts nothing.
            if (GlassesLater.tap(model.facts()) != GlassesLater.Tap.START) {
                glassesNotReady = true
                Diag.state("RelayMeet", "Try your glasses tapped with the pair not connected: nothing started")
                return@pick
            }
            glassesNotReady = false
        }
        // If the microphone is already granted, the conversation starts at once with the mic
        // allowed. Otherwise the origin is parked in pending and the system dialog is shown.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO)
                == android.content.pm.PackageManager.PERMISSION_GRANTED) handoff(origin, true)
        else { pending = origin; permission.launch(Manifest.permission.RECORD_AUDIO) }
    } }
    // Pairs each card with the conversation origin its tap starts and with the boolean preference
    // its "not now" sets. A card with a null origin that is not AddNumber does nothing when
    // tapped.
    val (origin, dismiss) = when (card) {
        LaterInvite.MeetReady, LaterInvite.MeetSettingUp, LaterInvite.ConnectGlasses -> null to null
        LaterInvite.FinishSettingUp -> MeetOrigin.FinishSettingUp to null
        LaterInvite.GlassesLater ->
            MeetOrigin.GlassesLater to "meet.glassesLater"
        LaterInvite.SetUpRest ->
            MeetOrigin.SetUpRest to "meet.setupRestDismissed"
        LaterInvite.AddNumber -> null to "number.cardPutAway"
    }
    val activate = remember(card, origin, pick, onAddNumber) { {
        if (card == LaterInvite.AddNumber) onAddNumber() else if (origin != null) pick(origin)
    } }
    Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp)
        .clip(RoundedCornerShape(24.dp)).background(Palette.surface)
        .tapClickable("meet.meet_invite_card", ControlKind.GO, role = Role.Button, onClick = activate)
        .padding(start = 16.dp, top = 8.dp, end = 4.dp, bottom = 8.dp).heightIn(min = 44.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        SymbolSquare(glyphOf(card.glyph))
        Column(Modifier.weight(1f).padding(horizontal = 12.dp)) {
            Text(stringResource(lineOf(LaunchInvite.Later(card))), style = RelayType.rowTitle, color = Palette.ink)
            if (card == LaterInvite.GlassesLater && glassesNotReady) Text(
                stringResource(R.string.meet_glasses_not_ready), style = RelayType.meta, color = Palette.inkMid
            )
        }
        // Dismissable cards get a 44dp close button, and the rest get a trailing arrow.
        if (dismiss != null) {
            val dismissLabel = stringResource(R.string.meet_not_now)
            // Writes the card's dismiss flag as true, then calls state.again() so the invite is
            // picked again without this card.
            val leave = remember(sharedPrefs, dismiss, state) { {
                sharedPrefs.edit().putBoolean(dismiss, true).apply()
                state.again()
            } }
            Box(
                Modifier.size(44.dp)
                    .tapClickable(
                        "meet.meet_invite_card.not_now", ControlKind.DELETE,
                        label = dismissLabel, role = Role.Button, onClick = leave
                    )
                    .semantics { contentDescription = dismissLabel },
                contentAlignment = Alignment.Center
            ) {
                Icon(Icons.Outlined.Close, null, Modifier.size(15.dp), tint = Palette.inkDim)
            }
        } else Icon(Icons.AutoMirrored.Outlined.KeyboardArrowRight, null, Modifier.padding(end = 8.dp).size(20.dp), tint = Palette.inkDim)
    }
}

/** The string resource for a box-status line key; the generic setting-up line when it has none. */
@Composable
private fun builtLineString(key: String): Int {
    val context = LocalContext.current
    // getIdentifier returns 0 when no string resource has that name, which selects the fallback.
    // For example, a key with no matching string shows setup_ready_setting_up.
    return context.resources.getIdentifier(key, "string", context.packageName)
        .takeIf { it != 0 } ?: R.string.setup_ready_setting_up
}

/** The number saved on the signed-in account's box, asked of the server. */
private suspend fun mobileNumberLookup(context: Context): MobileNumberLookup =
    RelayApplication.from(context).ownNumber.read()
