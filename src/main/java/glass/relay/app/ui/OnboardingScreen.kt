/*
 * Draws the onboarding screens in Jetpack Compose: a shared frame, two page layouts and the
 * connect-glasses stage. OnboardingScreen sets a 24dp gutter through LocalPageGutter and draws a
 * top bar from SetupPlan's ordinal and fills. It cross-fades the step body that the caller's stage
 * lambda draws, then adds SetupFoot unless the step's foot sits under the beat. StepPage and
 * BeatPoster read that gutter and place a StepHeader. ConnectGlassesStage turns the found ports
 * and the off flag into a link state, runs a narration nudge and a give-up clock from it, and
 * feeds GlassesPoster and its foot.
 */
package glass.relay.app.ui

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.KeyboardArrowLeft
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import glass.relay.app.R
import glass.relay.app.sound.NarrationMute
import glass.relay.app.telemetry.tapClickable
import glass.relay.bridge.onboarding.OnboardingStep
import glass.relay.bridge.onboarding.SetupBeat
import glass.relay.bridge.onboarding.SetupPlan
import glass.relay.bridge.steer.ControlKind
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.foundation.layout.height
import androidx.compose.ui.text.style.LineBreak
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.platform.LocalContext
import kotlinx.coroutines.delay
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.outlined.AutoAwesome
import androidx.compose.material.icons.outlined.Badge
import androidx.compose.material.icons.outlined.Cloud
import androidx.compose.material.icons.outlined.Computer
import androidx.compose.material.icons.outlined.Key
import androidx.compose.material.icons.outlined.Phone
import glass.relay.app.telemetry.TrackError
import glass.relay.bridge.onboarding.OnboardingGlyph

/**
 * Size in dp; the same 28 is the glyph size that SetupBlockedCard draws.
 */
private const val BLOCKED_GLYPH = 28

/**
 * Width in dp of the glyph column in SetupBlockedCard, which is also 36 there.
 */
private const val BLOCKED_GLYPH_ROOM = 36

/**
 * Lowest glyph alpha while breathing; StepHeader reaches 0.55 as 1 minus 0.45 at full phase.
 */
private const val BREATH_ALPHA = 0.55f

/**
 * One leg of the breathing pulse in ms; the tween in StepHeader also runs 1400 ms.
 */
private const val BREATH_MS = 1400

/**
 * Smallest glyph scale while breathing; at full phase StepHeader scales to about 0.97.
 */
private const val BREATH_SCALE = 0.97f

/**
 * Share of spare height above a poster's content; BeatPoster's upper spacer also has weight 0.4.
 */
private const val POSTER_ABOVE = 0.4f

/**
 * Icon size in dp; GlassesRow draws its glyph at 20dp.
 */
private const val ROW_GLYPH = 20

/**
 * Size of the step glyph in dp; StepHeader draws its icon at 67dp.
 */
const val SETUP_GLYPH_BOX = 67f

/**
 * Page gutter in dp that OnboardingScreen provides to LocalPageGutter, in place of the default of
 * 20.
 */
const val SETUP_GUTTER = 24f

/** Cross-fade length between steps. */
private const val STEP_MS = 200

/**
 * Line count for step titles; StepTitle also passes 2 to ShrinkText.
 */
private const val TITLE_LINES = 2

/**
 * Scale value for step titles; StepTitle also passes 0.7 to ShrinkText.
 */
private const val TITLE_MINIMUM_SCALE = 0.7f

/** Horizontal page gutter, in dp. */
val LocalPageGutter: ProvidableCompositionLocal<Float> = staticCompositionLocalOf { 20f }

// The onboarding footer content; `null` when no footer is provided.
val LocalSetupFoot = staticCompositionLocalOf<(@Composable () -> Unit)?> { null }

/**
 * Shared chrome for onboarding steps: back button, progress bar, narration toggle and the shared foot.
 * [beats] is the flow's list; the counter reads the step's place in it.
 */
@Composable
fun OnboardingScreen(
    step: OnboardingStep,
    onNotNow: () -> Unit,
    beats: List<SetupBeat> = emptyList(),
    succeeded: Boolean = false,
    onBack: (() -> Unit)? = null,
    onContinue: (() -> Unit)? = null,
    offersLater: Boolean = step.offersLater,
    stage: @Composable (OnboardingStep) -> Unit,
) {
    // Everything below reads a 24dp gutter, so StepPage, BeatPoster and the shared foot's padding
    // all use 24 instead of the default 20.
    CompositionLocalProvider(LocalPageGutter provides SETUP_GUTTER) {
        // The background is set before the insets padding, so the ground colour fills behind the
        // system bars while the content stays inside the safe drawing area.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .background(Palette.ground)
                .windowInsetsPadding(WindowInsets.safeDrawing),
        ) {
            // The top bar is left out only on Welcome with no count and no back action.
            val stepNumber = SetupPlan.ordinal(step, beats)
            // The bar is hidden only when all three hold: ordinal gives null, there is no back
            // action, and the step is Welcome.
            val showCountBar = stepNumber != null || onBack != null || step != OnboardingStep.Welcome
            if (showCountBar) Row(
                modifier = Modifier.fillMaxWidth().padding(horizontal = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // Without a back action the 44dp slot stays empty so the bar doesn't shift.
                Box(modifier = Modifier.size(44.dp), contentAlignment = Alignment.Center) {
                    // The icon carries no description of its own, so the label is set on the
                    // clickable box. Screen readers then read one button.
                    if (onBack != null) {
                        val backLabel = stringResource(R.string.setup_back)
                        Box(
                            modifier = Modifier.size(44.dp)
                                .tapClickable(
                                    id = "onboarding.back",
                                    kind = ControlKind.GO,
                                    label = backLabel,
                                    role = Role.Button,
                                    onClick = onBack,
                                )
                                .semantics {
                                    // Uses the same string as the label given to tapClickable, so
                                    // the visible control and its semantics agree.
                                    contentDescription = backLabel
                                },
                            contentAlignment = Alignment.Center,
                        ) {
                            Icon(
                                Icons.AutoMirrored.Outlined.KeyboardArrowLeft,
                                contentDescription = null,
                                modifier = Modifier.size(22.dp),
                                tint = Palette.inkMid,
                            )
                        }
                    }
                }
                // Weight 1 gives the progress bar all the width between the two 44dp end slots.
                Box(Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
                    // The bar counts the steps in [beats].
                    if (stepNumber != null) SetupBar(
                        progress = SetupPlan.fills(step, beats, succeeded),
                        description = stringResource(
                            R.string.onboarding_progress, stepNumber, beats.size,
                        ),
                    )
                }
                // Welcome gets an empty 44dp box in the mute toggle's place, keeping the bar's width.
                if (step != OnboardingStep.Welcome) NarrationMute() else Box(Modifier.size(44.dp))
            }
            // Takes all height left after the top bar and the foot, so the foot stays pinned at
            // the bottom.
            Box(Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
                // The content lambda receives the target step as it. During a fade the outgoing
                // page keeps drawing its own step, not the new one.
                AnimatedContent(
                    targetState = step,
                    transitionSpec = {
                        fadeIn(tween(STEP_MS)) togetherWith fadeOut(tween(STEP_MS))
                    },
                    // Keyed on the title, so steps with the same title don't re-animate.
                    contentKey = { it.titleKey },
                    label = "step",
                ) {
                    // Passes offersLater and the callbacks through unchanged; only the step
                    // argument comes from the animation.
                    StepContent(stage, onContinue, offersLater, onNotNow, it)
                }
            }
            // Steps whose foot isn't drawn under the beat get the shared foot below the content.
            if (!step.footUnderBeat) Box(
                modifier = Modifier
                    .padding(
                        start = LocalPageGutter.current.dp,
                        end = LocalPageGutter.current.dp,
                        bottom = 16.dp,
                    ),
                contentAlignment = Alignment.TopStart,
            ) { SetupFoot(onContinue, offersLater, onNotNow) }
        }
    }
}

// The primary action is an ink pill at the foot; without it, a quiet Not-now link.
// When that link is not enabled it paints nothing and hit-tests nothing, but keeps its slot.
@Composable
fun SetupFoot(onGo: (() -> Unit)?, enabled: Boolean, onNotNow: () -> Unit) {
    // A non-null onGo always wins: the Continue pill is shown and enabled is not read.
    if (onGo != null) {
        // Clipped to a circle shape before painting the ink background, so the pill has rounded
        // ends and a touch height of at least 44dp.
        Box(
            Modifier
                .fillMaxWidth()
                .heightIn(min = 44.dp)
                .clip(CircleShape)
                .background(Palette.ink)
                .tapClickable("onboarding.continue", ControlKind.GO, role = Role.Button, onClick = onGo),
            contentAlignment = Alignment.Center,
        ) {
            // The label uses the ground colour over the ink fill, which inverts the page colours.
            Text(
                stringResource(R.string.setup_continue),
                style = RelayType.body.copy(fontWeight = FontWeight(600)),
                color = Palette.ground,
            )
        }
    } else {
        // Alpha 0 keeps the measured size, so the page layout is the same whether or not Not-now
        // is offered.
        Box(
            Modifier
                .fillMaxWidth()
                .heightIn(min = 44.dp)
                .alpha(if (enabled) 1f else 0f)
                .then(
                    if (enabled) {
                        // Only this branch is clickable; a hidden link gets no click handler at
                        // all.
                        Modifier.tapClickable("onboarding.later", ControlKind.GO, role = Role.Button, onClick = onNotNow)
                    } else {
                        // Empty semantics removes the hidden text from the accessibility tree, so
                        // screen readers skip an invisible control.
                        Modifier.clearAndSetSemantics { }
                    }
                ),
            contentAlignment = Alignment.Center,
        ) {
            // Rendered in both states; when the link is disabled, only the alpha hides it.
            Text(stringResource(R.string.onboarding_not_now), style = RelayType.body, color = Palette.inkMid)
        }
    }
}

// The steps whose foot sits under the Beat.
internal val OnboardingStep.footUnderBeat: Boolean
    get() = this == OnboardingStep.SignIn || this == OnboardingStep.Redeem

/**
 * A scrolling step page: the optional signed-in line, the step header, the step's own panel and the
 * setup foot, if one is provided.
 */
@Composable
public fun StepPage(
    step: OnboardingStep,
    hero: Boolean = false,
    titleOverride: String? = null,
    detailOverride: String? = null,
    actionPanel: @Composable () -> Unit = {},
) {
    // The scroll comes before the padding, so the gutter and the 32dp top and bottom space scroll
    // with the content.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = LocalPageGutter.current.dp, vertical = 32.dp),
        verticalArrangement = Arrangement.spacedBy(24.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        // The signed-in line is drawn only when a value is provided through LocalSignedInAs.
        LocalSignedInAs.current?.let { SignedInAsLine(it) }
        // Overrides win over the step's keys. With neither a title override nor a titleKey, the
        // title is an empty string; with neither a detail override nor a detailKey, the detail
        // line is left out.
        StepHeader(
            glyph = step.glyph?.let { glyphOf(it) },
            title = titleOverride ?: step.titleKey?.let { stringResource(stepString(it)) }.orEmpty(),
            detail = detailOverride ?: step.detailKey?.let { stringResource(stepString(it)) },
            emphasized = hero,
        )
        // The step's own controls sit between the header and the foot, 24dp from each.
        actionPanel()
        // The foot is drawn only when LocalSetupFoot holds a lambda; its default is null.
        LocalSetupFoot.current?.invoke()
    }
}

/**
 * The shared header of a step page: the glyph, the large title, and the detail line, all centered.
 *
 * [emphasized] quiets the glyph toward [Palette.inkMid] and lets it breathe.
 */
@Composable
public fun StepHeader(
    glyph: ImageVector?,
    title: String,
    detail: String? = null,
    emphasized: Boolean = false,
    /** Tints the glyph with [Palette.live] instead. */
    live: Boolean = false,
) {
    // Glyph, title and detail are stacked 16dp apart and centred across the full width.
    Column(
        Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(16.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // With a null glyph, neither the icon nor its animation is composed.
        glyph?.let {
            // An emphasized glyph breathes with a slow pulse, unless reduce-motion is on.
            val breathing = emphasized && !reduceMotion()
            // Phase moves from 0 to 1 over 1400 ms, then back to 0 with RepeatMode.Reverse, so a
            // full breath takes 2.8 s. When not breathing it stays at 0.
            val phase = if (breathing) {
                // The infinite transition is created only in the breathing branch, so still glyphs
                // run no animation.
                rememberInfiniteTransition(label = "step-breath").animateFloat(
                    initialValue = 0f, targetValue = 1f,
                    animationSpec = infiniteRepeatable(
                        tween(1400, easing = FastOutSlowInEasing), RepeatMode.Reverse,
                    ),
                    label = "step-breath-phase",
                ).value
            } else 0f
            // Drawn at 67dp regardless of the style; only the layer changes with the breath.
            Icon(
                it, contentDescription = null, modifier = Modifier
                    .size(67.dp)
                    .graphicsLayer {
                        // Worked through: at phase 0 alpha is 1; at 0.5 it is 0.775; at 1 it is
                        // 0.55.
                        alpha = 1f - 0.45f * phase
                        // At phase 1 the scale is about 0.97, and at 0.5 about 0.985.
                        // graphicsLayer changes only drawing, so the layout does not move.
                        scaleX = 1f - phase * 0.029999971f
                        // The same value is used on both axes, so the glyph shrinks without
                        // changing its shape.
                        scaleY = scaleX
                    },
                // The live tint wins over the emphasized one.
                tint = if (live) Palette.live else if (emphasized) Palette.inkMid else Palette.ink,
            )
        }
        // The title is always drawn, even when the string is empty.
        StepTitle(title)
        // The detail line, centered under the title.
        detail?.let { Text(it, color = Palette.inkMid, textAlign = TextAlign.Center, style = RelayType.body) }
    }
}

/**
 * Hero style at weight 600 with heading line breaks, full width; ShrinkText gets 0.7 and 2 as its
 * further arguments.
 */
@Composable fun StepTitle(title: String) { ShrinkText(title, RelayType.hero.copy(fontWeight = FontWeight(600), lineBreak = LineBreak.Heading), 0.7f, 2, Modifier.fillMaxWidth()) }

/** Thin segmented progress bar: one segment per step, filled proportionally. */
@Composable private fun SetupBar(progress: List<Double>, description: String, modifier: Modifier = Modifier) { Row(modifier.fillMaxWidth().semantics(mergeDescendants = true) { contentDescription = description }, horizontalArrangement = Arrangement.spacedBy(4.dp), verticalAlignment = Alignment.Top) { for (p in progress) Box(Modifier.weight(1f).height(3.dp).clip(CircleShape).background(Palette.line)) { if (p > 0) Box(Modifier.fillMaxWidth(p.toFloat()).height(3.dp).clip(CircleShape).background(Palette.ink)) } } }

/**
 * Welcome has no layout of its own here: the start action and optional content go straight to
 * SetupDoor.
 */
@Composable fun WelcomeStage(onStart: () -> Unit, content: (@Composable () -> Unit)? = null) { SetupDoor(onStart, content) }

// Setup stage that looks for the glasses and shows the matching state.
@Composable
fun ConnectGlassesStage(
    found: List<glass.relay.bridge.voice.AudioInputPort>,
    glassesOff: Boolean,
    onFind: () -> Unit,
    onOpenBluetooth: () -> Unit,
    onUse: (glass.relay.bridge.voice.AudioInputPort) -> Unit,
    onPhoneOnly: () -> Unit,
    phoneOnlyShown: Boolean = true,
    onLookAgain: () -> Unit = {},
) {
    // The context is read during composition so the effect below can pass it to the narration
    // player.
    val context = LocalContext.current
    // Glasses off wins over any found port. Otherwise an empty list means Looking, and any port
    // means Connecting.
    val link = when {
        glassesOff -> glass.relay.bridge.glasses.AIGlassesLink.Off
        found.isEmpty() -> glass.relay.bridge.glasses.AIGlassesLink.Looking
        else -> glass.relay.bridge.glasses.AIGlassesLink.Connecting
    }
    // The updated state lets the delayed effect read the link as it is after the wait, not as it
    // was at launch.
    val lookNow by androidx.compose.runtime.rememberUpdatedState(link)
    // This flag is the key of the nudge effect, so that effect restarts each time looking starts
    // or stops.
    val looking = link == glass.relay.bridge.glasses.AIGlassesLink.Looking

    // Leaving Looking cancels this coroutine during its delay. The nudge can therefore only fire
    // after about nine seconds of unbroken looking.
    androidx.compose.runtime.LaunchedEffect(looking) {
        if (!looking) return@LaunchedEffect
        // Wall-clock time is measured around the delay, so nudgesEarbuds gets the real wait in
        // seconds, for example about 9.0.
        val started = System.currentTimeMillis()
        delay(9_000)
        val elapsed = (System.currentTimeMillis() - started) / 1000.0
        // The earbuds narration plays only when nudgesEarbuds accepts the current link and the
        // elapsed seconds.
        if (glass.relay.bridge.onboarding.Narration.nudgesEarbuds(lookNow, elapsed)) {
            glass.relay.app.sound.NarrationPlayer.appear(
                context,
                glass.relay.bridge.onboarding.Narration.Earbuds,
            )
        }
    }
    // Keyed on Unit, so the effect is set up once, and its dispose block does nothing.
    androidx.compose.runtime.DisposableEffect(Unit) {
        onDispose { }
    }

    // When the glasses first went looking.
    val lookBegan = androidx.compose.runtime.remember { mutableLongStateOf(System.currentTimeMillis()) }
    // Whether the find has given up and the "didn't find them" card shows.
    val lastResort = androidx.compose.runtime.remember { mutableStateOf(false) }
    // Restarts when looking flips or when lookBegan changes. A retry writes lookBegan, which
    // cancels the old ticking and starts a fresh loop.
    androidx.compose.runtime.LaunchedEffect(
        link == glass.relay.bridge.glasses.AIGlassesLink.Looking,
        lookBegan.longValue,
    ) {
        // Each restart clears the give-up card, so a retry or a fresh look shows the looking
        // poster again.
        lastResort.value = false
        // Past this check the link is Looking, which needs an empty list. The found count and the
        // connecting flag captured at launch are therefore 0 and false.
        if (link != glass.relay.bridge.glasses.AIGlassesLink.Looking) return@LaunchedEffect
        if (lastResort.value) return@LaunchedEffect
        // Tick once a second so the cut-off lands promptly rather than
        // waiting for some other recomposition to notice the clock moved.
        while (true) {
            // The first check comes after one second, so the card cannot appear at once.
            delay(1_000)
            // Counts from lookBegan, which is set when the stage is first composed and reset only
            // by a retry. It is not reset when the link returns to Looking from Connecting.
            val quietFor = System.currentTimeMillis() - lookBegan.longValue
            // GlassesFind decides when to give up. Once it returns true, the loop stops and the
            // card stays up until the next restart.
            lastResort.value = glass.relay.bridge.onboarding.GlassesFind.lastResort(
                quietFor,
                found.size,
                link == glass.relay.bridge.glasses.AIGlassesLink.Connecting,
            )
            if (lastResort.value) break
        }
    }

    // Only the first found port is offered; with the glasses off, none is offered.
    val port = if (glassesOff) null else found.firstOrNull()
    // True while nothing is found and the glasses are not off, whether or not the find has given
    // up.
    val showLookingPoster = !glassesOff && port == null
    // Passed as waiting, which becomes StepHeader's emphasized flag, so the glyph breathes only
    // until the give-up card appears.
    val posterFlag = showLookingPoster && !lastResort.value
    // The second lambda is media, drawn under the header; the trailing lambda is the foot area.
    GlassesPoster(
        posterFlag,
        {
            // A port shows its row; a given-up look shows the blocked card; glasses off leaves
            // this slot empty.
            when {
                // The port's name goes through GlassesModel.shownName before it is shown.
                port != null -> {
                    // Shown by the glasses' own brand name.
                    GlassesRow(name = glass.relay.bridge.glasses.GlassesModel.shownName(port.name))
                }
                // Needs both the looking state and the give-up flag, so the card never shows while
                // a port is present or the glasses are off.
                showLookingPoster && lastResort.value -> {
                    // Fallback once the find has run but the glasses never
                    // answered: say so and offer to look again.
                    SetupBlockedCard(
                        Glyph.glasses,
                        stringResource(R.string.setup_glasses_last_resort),
                        stringResource(R.string.setup_glasses_try_again),
                        "onboarding.glasses_not_found",
                        "onboarding.glasses_not_found.remedy",
                        glass.relay.bridge.steer.ControlKind.ACCOUNT,
                        {
                            // Retry: run the find again and restart the clock.
                            onLookAgain()
                            // Writing the clock key makes the give-up effect restart, which clears
                            // the card and starts the count again from now.
                            lookBegan.longValue = System.currentTimeMillis()
                        },
                    )
                }
                // Otherwise nothing is placed here.
            }
        },
    ) {
        // Gets the same port and give-up flag as the poster, so the buttons below agree with the
        // media above.
        ConnectGlassesStageFoot(
            glassesOff = glassesOff,
            onFind = onFind,
            port = port,
            onUse = onUse,
            onOpenBluetooth = onOpenBluetooth,
            phoneOnlyShown = phoneOnlyShown,
            onPhoneOnly = onPhoneOnly,
            notFound = lastResort.value,
        )
    }
}

/**
 * Lays out the connect-glasses actions for three cases: glasses off, a port found, or still
 * looking.
 */
@Composable
private fun ConnectGlassesStageFoot(
    glassesOff: Boolean,
    onFind: () -> Unit,
    port: glass.relay.bridge.voice.AudioInputPort?,
    onUse: (glass.relay.bridge.voice.AudioInputPort) -> Unit,
    onOpenBluetooth: () -> Unit,
    phoneOnlyShown: Boolean = true,
    onPhoneOnly: () -> Unit,
    notFound: Boolean = false,
) {
    // The context is read here for the Bluetooth check inside the off branch.
    val context = LocalContext.current

    androidx.compose.foundation.layout.Column(
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        // While looking there is no port and the glasses are not off, so neither branch runs and
        // no primary button is shown.
        when {
            // The remembered flag lives inside this branch, so it resets each time the glasses
            // turn off again.
            glassesOff -> {
                // Starts false, so the card first shows the turn-on-Bluetooth line until the check
                // returns.
                val checked = androidx.compose.runtime.remember { mutableStateOf(false) }
                // Runs once each time this branch enters composition. It checks whether
                // PlatformTruth.ready lists an entry with the Bluetooth id.
                androidx.compose.runtime.LaunchedEffect(Unit) {
                    checked.value = PlatformTruth.ready(context)
                        .any { it.id == PlatformTruth.RF_BLUETOOTH }
                }
                // The check result picks which Bluetooth line the card's list shows.
                GlassesWaitingCard(
                    onOpenBluetooth = onOpenBluetooth,
                    bluetoothOnHere = checked.value,
                )
            }
            // The use button calls onUse with the same port whose row the poster shows.
            port != null -> {
                // Full width, so it lines up with the ghost button below.
                SoulButton(
                    label = stringResource(R.string.setup_glasses_use),
                    onClick = { onUse(port) },
                    modifier = Modifier.fillMaxWidth(),
                )
                // Drawn only with a found port, under the use button.
                HonestState(
                    heard = "onboarding.glasses_locked",
                    says = stringResource(R.string.setup_glasses_locked_body),
                    viewHere = stringResource(R.string.setup_glasses_locked_body_here),
                    hereKind = glass.relay.bridge.steer.ControlKind.INTERNAL,
                    sayMore = true,
                )
            }
        }

        // With the glasses off, the phone-only choice is not offered.
        if (!glassesOff) {
            // Ghost style, which sets it apart from the primary use button above.
            SoulButton(
                label = stringResource(R.string.setup_no_glasses),
                onClick = onPhoneOnly,
                modifier = Modifier.fillMaxWidth(),
                ghost = true,
            )
        }

        // Controlled only by the caller's flag, independent of the link state.
        if (phoneOnlyShown) {
            // Drawn below the choices above it.
            HonestState(
                heard = "onboarding.phone_only_note",
                says = stringResource(R.string.setup_glasses_unsent),
                viewHere = stringResource(R.string.setup_glasses_unsent_here),
                sayMore = true,
            )
        }
    }
}

/**
 * Lists how to wake the glasses, with a button to open Bluetooth.
 */
@Composable
private fun GlassesWaitingCard(
    onOpenBluetooth: () -> Unit,
    bluetoothOnHere: Boolean,
) {
    // Steps for waking the glasses and turning on Bluetooth on this device.
    val steps = buildList {
        // The list always has five lines: three for waking, one for Bluetooth, then the order
        // line.
        add(stringResource(R.string.setup_glasses_wake_flow_tap))
        // Second wake line, in fixed order.
        add(stringResource(R.string.setup_glasses_wake_flow_hold))
        // Third wake line.
        add(stringResource(R.string.setup_glasses_wake_flow_light))
        // The fourth line switches to its on-here variant once the check finds Bluetooth ready.
        add(
            if (bluetoothOnHere) stringResource(R.string.setup_glasses_bluetooth_on_here)
            else stringResource(R.string.setup_glasses_bluetooth_here),
        )
        // The order line always comes last.
        add(stringResource(R.string.setup_glasses_wake_flow_order))
    }
    // The lines are stacked 14dp apart under the heading.
    androidx.compose.foundation.layout.Column(
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        // Colours here come from MaterialTheme rather than Palette.
        Text(
            text = stringResource(R.string.setup_glasses_wake_flow_head),
            style = MaterialTheme.typography.titleSmall.copy(fontWeight = FontWeight.Medium),
            color = MaterialTheme.colorScheme.onSurface,
        )
        // Each line gets its own row with a small glasses icon in front.
        for (step in steps) {
            androidx.compose.foundation.layout.Row(
                verticalAlignment = Alignment.Top,
                horizontalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                // The 2dp top padding lines the 16dp icon up with the first line of text.
                Icon(
                    imageVector = Glyph.glasses,
                    contentDescription = null,
                    tint = MaterialTheme.colorScheme.secondary,
                    modifier = Modifier
                        .padding(top = 2.dp)
                        .size(16.dp),
                )
                // Long lines wrap beside the icon, since the row aligns to the top.
                Text(
                    text = step,
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        }
        // Ghost style, shown below the list.
        SoulButton(
            label = stringResource(R.string.setup_glasses_open_bluetooth),
            onClick = onOpenBluetooth,
            modifier = Modifier.fillMaxWidth(),
            ghost = true,
        )
        // Its here text is the same string as the off-Bluetooth line in the list above.
        HonestState(
            heard = "onboarding.glasses_dark.remedy",
            says = stringResource(R.string.setup_glasses_bluetooth_body),
            viewHere = stringResource(R.string.setup_glasses_bluetooth_here),
            hereKind = glass.relay.bridge.steer.ControlKind.INTERNAL,
            sayMore = true,
        )
    }
}

// Lays out the connect-glasses step inside the beat poster: the signed-in line (when there is a
// signed-in user), the step header, then the caller's content.
@Composable
fun GlassesPoster(
    waiting: Boolean = false,
    media: @Composable ColumnScope.() -> Unit = {},
    choices: @Composable ColumnScope.() -> Unit,
) {
    // The header always comes from ConnectGlasses, whichever step is current.
    val step = OnboardingStep.ConnectGlasses
    // The header's emphasized flag is the waiting argument, and media follows the header inside
    // the same stack.
    BeatPoster(
        { LocalSignedInAs.current?.let { SignedInAsLine(it) }; StepHeader(step.glyph?.let { glyphOf(it) }, step.titleKey?.let { stringResource(stepString(it)) }.orEmpty(), step.detailKey?.let { stringResource(stepString(it)) }, waiting); media() },
        choices,
    )
}

@Composable
fun BeatPoster(
    content: @Composable ColumnScope.() -> Unit,
    foot: @Composable ColumnScope.() -> Unit,
) {
    // Poster layout: weighted spacers (0.4 above, 0.6 below) place the content stack above center,
    // with spacedBy(24.dp) between content blocks and the foot below. Scrolls vertically when it doesn't fit.
    BoxWithConstraints(Modifier.fillMaxSize()) {
        // The viewport height, read before the scroll. It becomes the inner column's minimum, so
        // the weights have room to share.
        val minH = maxHeight
        // Scrolls only when the content is taller than the viewport.
        Column(
            Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState()),
        ) {
            // The minimum height includes the 16dp top and bottom padding.
            Column(
                Modifier
                    .fillMaxWidth()
                    .heightIn(min = minH)
                    .padding(horizontal = LocalPageGutter.current.dp, vertical = 16.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // Worked through: with 300dp spare, 120dp goes above the content and 180dp below
                // it. When the content overflows, there is no spare and both get 0.
                Spacer(Modifier.weight(0.4f))
                // Blocks inside content are spaced 24dp apart and centred.
                Column(
                    modifier = Modifier.fillMaxWidth(),
                    verticalArrangement = Arrangement.spacedBy(24.dp),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    // Content runs in ColumnScope, so callers can use column modifiers.
                    content()
                }
                // A fixed 32dp gap keeps the foot apart from the content even when the weighted
                // space is 0.
                Spacer(Modifier.height(32.dp))
                // Larger weight than the top spacer, so spare space pushes the content up, above
                // centre.
                Spacer(Modifier.weight(0.6f))
                // The foot stack is spaced more tightly, 8dp apart.
                Column(
                    modifier = Modifier.fillMaxWidth(),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) { foot() }
            }
        }
    }
}

/** Setup link that leaves the glasses step and continues with the phone only. */
@Composable
fun EarbudsLink(onPhoneOnly: () -> Unit) {
    // A GO control that only calls onPhoneOnly when tapped.
    SetupLink(stringResource(R.string.onboarding_phone_only), "onboarding.glasses.phone_only", ControlKind.GO, onPhoneOnly)
}

/**
 * A text link that is at least 44dp tall for touch, reported under the given id and kind.
 */
@Composable
fun SetupLink(title: String, id: String, kind: ControlKind, onClick: () -> Unit) {
    // The minimum height gives a 44dp tap area even for a single line of text.
    Box(
        modifier =
            Modifier.fillMaxWidth().heightIn(min = 44.dp)
                .tapClickable(id = id, kind = kind, onClick = onClick, role = Role.Button),
        contentAlignment = Alignment.Center,
    ) {
        // Centred, in the muted ink used by the other quiet links.
        Text(
            text = title,
            color = Palette.inkMid,
            style = RelayType.body,
            textAlign = TextAlign.Center,
        )
    }
}

/**
 * A rounded card naming the found glasses next to a glasses glyph.
 */
@Composable
fun GlassesRow(name: String) {
    // The card clips first and pads last, so the background fills the rounded corners and the
    // padding sits inside.
    Row(
        modifier =
            Modifier.fillMaxWidth()
                .clip(RoundedCornerShape(24.dp))
                .background(Palette.surface)
                .padding(20.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // The 20dp icon has no description, so only the name is read.
        Icon(Glyph.glasses, null, modifier = Modifier.size(20.dp), tint = Palette.ink)
        // The name is capped at two lines.
        Text(name, color = Palette.ink, maxLines = 2, style = RelayType.headline.copy(fontWeight = FontWeight(500)))
    }
}

/**
 * A card telling the user that a setup step is blocking: the [glyph], the
 * [line] describing the step and, when [buttonLabel] is given, a button that
 * runs [onClick]. A non-null [error] is reported to telemetry.
 */
@Composable
fun SetupBlockedCard(
    glyph: ImageVector,
    line: String,
    buttonLabel: String? = null,
    error: String? = null,
    id: String,
    kind: ControlKind,
    onClick: () -> Unit = {},
) {
    // Reports the error, if any, to telemetry.
    if (error != null) {
        // Runs in the body of a composable, so it is called on every recomposition while error is
        // non-null.
        TrackError(error)
    }
    // The same card shape as GlassesRow: 24dp corners, surface colour, 20dp padding.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(24.dp))
            .background(Palette.surface)
            .padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // Top alignment keeps the glyph level with the first line of a wrapped message.
        Row(
            verticalAlignment = Alignment.Top,
            horizontalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // A fixed 36dp slot keeps the text starting at the same x for any glyph.
            Box(
                modifier = Modifier.width(36.dp),
                contentAlignment = Alignment.Center,
            ) {
                // No description, so the line below carries the meaning.
                Icon(
                    imageVector = glyph,
                    contentDescription = null,
                    tint = Palette.inkMid,
                    modifier = Modifier.size(28.dp),
                )
            }
            // Weight 1 lets the text take all the width after the glyph slot.
            Text(
                text = line,
                color = Palette.ink,
                style = RelayType.body,
                modifier = Modifier.weight(1f),
            )
        }
        // With no label, the card shows no button and onClick is never reached.
        if (buttonLabel != null) {
            // Spaced a little below the text row.
            Box(modifier = Modifier.padding(top = 8.dp)) {
                // The label, then two true flags, the click, the id and the kind go to PillButton
                // in that order.
                PillButton(buttonLabel, true, true, onClick, id, kind)
            }
        }
    }
}

/**
 * Maps an [OnboardingGlyph] to the icon the screen draws for it.
 */
fun glyphOf(glyph: OnboardingGlyph): ImageVector = when (glyph) {
    // The when has no else branch, so it compiles only while every OnboardingGlyph value has a
    // case here.
    OnboardingGlyph.Ai -> Icons.Outlined.AutoAwesome
    // SignIn and Glasses use the app's own Glyph icons; the other cases use Material outlined
    // icons.
    OnboardingGlyph.SignIn -> Glyph.signIn
    // The same glasses glyph that GlassesRow and the blocked card use.
    OnboardingGlyph.Glasses -> Glyph.glasses
    // The GlassesCode case draws a key.
    OnboardingGlyph.GlassesCode -> Icons.Outlined.Key
    // Material outlined cloud.
    OnboardingGlyph.Cloud -> Icons.Outlined.Cloud
    // Material outlined computer.
    OnboardingGlyph.Computer -> Icons.Outlined.Computer
    // The Name case draws a badge.
    OnboardingGlyph.Name -> Icons.Outlined.Badge
    // Material outlined phone.
    OnboardingGlyph.PhoneNumber -> Icons.Outlined.Phone
}
