/*
 * Runs an email-code sign-in flow in Compose: a header, then an email stage or a code stage,
 * chosen by the stage in the state collected from the view model's flow. SignInScreen keeps two
 * screen-local values, the caller's refusal of the address and a wall-clock tick for the resend
 * cooldown, and passes them down with the state and model to EmailStage and CodeStage. Typed text
 * goes straight to model.flow, while sending and verifying go through the model, and any fault in
 * the state is shown and tracked by Refusal. Entering Done plays a haptic, waits, then calls
 * onSignedIn. RelayField, PillButton and detailStyle are public building blocks, and they share
 * the constants at the end.
 */
package glass.relay.app.ui

import android.os.Build
import android.view.HapticFeedbackConstants
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleIn
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.background
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.CompositingStrategy
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.res.stringResource
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import glass.relay.app.R
import glass.relay.app.telemetry.TrackError
import glass.relay.app.telemetry.tapClickable
import glass.relay.bridge.account.AccountFault
import glass.relay.bridge.account.SignInStage
import glass.relay.bridge.account.SignInState
import glass.relay.bridge.steer.ControlKind
import kotlinx.coroutines.delay

/**
 * Email-code sign-in. [validate] may refuse an address before anything is sent by returning a
 * string resource, which is shown beneath the send button. [onCodeSent] runs when the code stage
 * is entered, and [onSignedIn] runs shortly after sign-in is done.
 */
@Composable
fun SignInScreen(
    onSignedIn: () -> Unit,
    model: SignInViewModel = viewModel(),
    title: String? = null,
    lead: String? = null,
    validate: (String) -> Int? = { null },
    onCodeSent: () -> Unit = {},
) {
    // Signed out since the last sign-in, the screen opens at the email step.
    remember(model) { model.opened() }
    // Every effect below is keyed on a field of this state, and the lambdas read the current value
    // through the delegate rather than a copy taken at launch.
    val state by model.flow.state.collectAsStateWithLifecycle()
    // The screen owns the refusal of the typed address; editing the address clears it.
    var refused by remember { mutableStateOf<Int?>(null) }
    // The effect is keyed on the email text, so every edit restarts it and drops the refusal. Its
    // first run on composition does nothing visible because refused starts as null.
    LaunchedEffect(state.email) { refused = null }
    // Announce on entering the code stage.
    LaunchedEffect(state.stage) { 
        // The effect reruns on every stage change but calls onCodeSent only when the new stage is
        // Code. Each separate entry into Code therefore announces again.
        if (state.stage == SignInStage.Code) onCodeSent() 
    }

    // The resend cooldown counts down against the wall clock, so ticking four
    // times a second until it runs out keeps the label and the button current.
    var now by remember { mutableLongStateOf(System.currentTimeMillis()) }
    // The effect restarts whenever resendAfter changes, so a new deadline gets a fresh loop. The
    // loop stops at the first tick where remainingSeconds reports zero, so nothing ticks while no
    // cooldown runs, apart from one read.
    LaunchedEffect(state.resendAfter) {
        while (true) {
            now = System.currentTimeMillis()
            // With a 250 ms tick, a count shown in whole seconds trails the clock by at most about
            // a quarter second. For example, 12.1 s left still shows the same figure until the
            // next tick.
            if (state.remainingSeconds(now) == 0) break
            delay(250L)
        }
    }

    // Confirm with a haptic, let the success mark show, then hand over to the caller.
    val view = LocalView.current
    LaunchedEffect(state.stage) {
        if (state.stage == SignInStage.Done) {
            // HapticFeedbackConstants.CONFIRM exists only from API 30. Older devices skip the
            // haptic and go straight to the wait.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                view.performHapticFeedback(HapticFeedbackConstants.CONFIRM)
            }
            // The 800 ms wait outlasts the header's 240 ms success animation, so the check mark
            // stays visible before the caller moves on. If the stage leaves Done during the wait,
            // the effect is cancelled and onSignedIn is not called.
            delay(800L)
            onSignedIn()
        }
    }

    // Safe-drawing insets are applied before the scroll, so content scrolls inside the safe area.
    // The gutter and the 32 dp vertical padding lie inside the scrolled content.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Palette.ground)
            .windowInsetsPadding(WindowInsets.safeDrawing)
            .verticalScroll(rememberScrollState())
            .padding(horizontal = LocalPageGutter.current.dp, vertical = 32.dp),
        verticalArrangement = Arrangement.spacedBy(24.dp),
    ) {
        Header(state, title = title, lead = lead)
        Column(verticalArrangement = Arrangement.spacedBy(16.dp)) {
            // AnimatedContent keeps the outgoing stage composed while it fades out. For up to
            // STATE_MS both stage composables can exist at once, each with its own focus
            // requester.
            AnimatedContent(
                targetState = state.stage,
                transitionSpec = { fadeIn(tween(STATE_MS)) togetherWith fadeOut(tween(STATE_MS)) },
                label = "stage",
            ) { stage ->
                when (stage) {
                    // The same onSend serves the send button and the keyboard's Go action.
                    // validate runs first, and any non-null string resource it returns replaces
                    // the current refusal and blocks model.send.
                    SignInStage.Email -> EmailStage(state, now, model, onSend = {
                        refused = validate(state.email)
                        if (refused == null) model.send()
                    }, refused)
                    SignInStage.Code -> CodeStage(state, now, model)
                    SignInStage.Done -> Unit // The header carries the success.
                }
            }
            // The caller's footer paints here, beneath the controls, until sign-in is done.
            LocalSetupFoot.current?.takeIf { state.stage != SignInStage.Done }?.invoke()
        }
    }
}

/**
 * Done gets a fade plus a scale up from 0.9 over SUCCESS_MS, so the success mark grows in. Every
 * other stage change is a plain crossfade over STATE_MS.
 */
@Composable
private fun Header(state: SignInState, title: String?, lead: String?) {
    AnimatedContent(
        targetState = state.stage,
        transitionSpec = {
            if (targetState == SignInStage.Done) {
                (fadeIn(tween(SUCCESS_MS, easing = FastOutSlowInEasing)) +
                    scaleIn(
                        animationSpec = tween(SUCCESS_MS, easing = FastOutSlowInEasing),
                        initialScale = 0.9f,
                    )) togetherWith fadeOut(tween(STATE_MS))
            } else {
                fadeIn(tween(STATE_MS)) togetherWith fadeOut(tween(STATE_MS))
            }
        },
        label = "header",
    ) { stage ->
        Column(
            modifier = Modifier.fillMaxWidth(),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            // In Done, the check mark is the only element and it carries the announced
            // description. The other stages give their icon a null description because a title and
            // text follow it.
            if (stage == SignInStage.Done) {
                Icon(
                    imageVector = Icons.Filled.CheckCircle,
                    contentDescription = stringResource(R.string.signin_done),
                    modifier = Modifier.size(56.dp),
                    tint = Palette.ink,
                )
            } else {
                // code is true only in the Code stage. In the Email stage the caller's title and
                // lead are used when given, and the default strings otherwise.
                val code = stage == SignInStage.Code
                Icon(
                    imageVector = if (code) Glyph.emailOpen else Glyph.signIn,
                    contentDescription = null,
                    modifier = Modifier.size(67.dp),
                    tint = Palette.ink,
                )
                StepTitle(
                    if (code) stringResource(R.string.signin_code_title)
                    else title ?: stringResource(R.string.signin_title),
                )
                Text(
                    text = if (code) {
                        // resent picks the wording for a repeated code. The address is trimmed
                        // only for display, so surrounding spaces stay in state.email.
                        stringResource(
                            if (state.resent) R.string.signin_code_detail_new
                            else R.string.signin_code_detail,
                            state.email.trim(),
                        )
                    } else {
                        lead ?: stringResource(R.string.signin_detail)
                    },
                    color = Palette.inkMid,
                    textAlign = TextAlign.Center,
                    style = RelayType.body,
                )
            }
        }
    }
}

@Composable
internal fun EmailStage(
    state: SignInState,
    now: Long,
    model: SignInViewModel,
    onSend: () -> Unit,
    refused: Int?,
) {
    val focus = remember { FocusRequester() }
    // Each entry into the stage composes a fresh EmailStage, so the field takes focus, and with it
    // the keyboard, every time the stage appears.
    LaunchedEffect(Unit) { focus.requestFocus() }
    // Spell the wait out only when the inputs say one is owed; the model's
    // canSend is still the sole authority over whether the button fires.
    val remaining = state.remainingSeconds(now)
    Column(
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        // The reference to editEmail is remembered per model.flow so it is not rebuilt on every
        // recomposition. Each keystroke updates state.email, which in turn clears the screen's
        // refusal.
        RelayField(
            value = state.email,
            onValueChange = remember(model.flow) { model.flow::editEmail },
            placeholder = stringResource(R.string.signin_email_placeholder),
            label = stringResource(R.string.signin_email_label),
            style = detailStyle(),
            keyboard = KeyboardOptions(
                capitalization = KeyboardCapitalization.None,
                autoCorrectEnabled = false,
                keyboardType = KeyboardType.Email,
                imeAction = ImeAction.Go,
            ),
            actions = KeyboardActions(onGo = { onSend() }),
            modifier = Modifier.focusRequester(focus),
        )
        // In the label, busy wins over the cooldown and the cooldown wins over the plain text. For
        // example, not busy with 12 s left shows the wait string with 12. Whether the button is
        // enabled comes from canSend(now) alone.
        PillButton(
            text = when {
                state.busy -> stringResource(R.string.signin_sending)
                remaining > 0 -> stringResource(R.string.signin_send_wait, remaining)
                else -> stringResource(R.string.signin_send)
            },
            primary = true,
            enabled = state.canSend(now),
            onClick = onSend,
            id = "signin.send",
            kind = ControlKind.ACCOUNT,
        )
        // The caller's refusal and the account's refusal are separate, so both can show at once.
        // This one is tracked under a fixed key, while account faults use the fault's own
        // resourceName.
        refused?.let {
            TrackError("signin.address_refused")
            Text(
                text = stringResource(it),
                color = Palette.live,
                style = RelayType.body,
            )
        }
        // Refusal draws and tracks nothing when state.refusal is null.
        Refusal(state.refusal)
    }
}

@Composable
internal fun CodeStage(
    state: SignInState,
    now: Long,
    model: SignInViewModel,
) {
    val focus = remember { FocusRequester() }
    // Focus is requested once per entry into the stage, as on the email step.
    LaunchedEffect(Unit) { focus.requestFocus() }
    // The value feeds only the resend label. Whether resend fires comes from canResend(now).
    val remaining = state.remainingSeconds(now)
    Column(
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        // The placeholder digits are literal text drawn in dim ink. The centred text alignment in
        // the style also makes RelayField centre its box, and the keyboard's Done action calls
        // verify just as the button does.
        RelayField(
            value = state.code,
            onValueChange = remember(model.flow) { model.flow::editCode },
            placeholder = "123456",
            label = stringResource(R.string.signin_code_label),
            style = RelayType.figures(RelayType.title).copy(
                letterSpacing = CODE_TRACKING.sp,
                textAlign = TextAlign.Center,
            ),
            keyboard = KeyboardOptions(
                keyboardType = KeyboardType.Number,
                imeAction = ImeAction.Done,
            ),
            actions = KeyboardActions(onDone = { model.verify() }),
            modifier = Modifier.focusRequester(focus),
        )
        PillButton(
            text = stringResource(
                if (state.busy) R.string.signin_verifying else R.string.signin_verify
            ),
            primary = true,
            enabled = state.canVerify,
            onClick = model::verify,
            id = "signin.verify",
            kind = ControlKind.ACCOUNT,
        )
        // The two quiet buttons take equal halves of the row. Resend calls model.send, and the
        // other-address button is always enabled and calls model.flow.change.
        Row(Modifier.fillMaxWidth()) {
            QuietButton(
                id = "signin.resend",
                kind = ControlKind.ACCOUNT,
                label = if (remaining > 0) stringResource(R.string.signin_resend_wait, remaining)
                else stringResource(R.string.signin_resend),
                enabled = state.canResend(now),
                onClick = model::send,
                modifier = Modifier.weight(1f),
            )
            QuietButton(
                id = "signin.other_email",
                kind = ControlKind.GO,
                label = stringResource(R.string.signin_other_email),
                enabled = true,
                onClick = model.flow::change,
                modifier = Modifier.weight(1f),
            )
        }
        Refusal(state.refusal)
    }
}

/**
 * Shows the account's refusal, if there is one, as a single sentence and reports it.
 */
@Composable
private fun Refusal(fault: AccountFault?) {
    // With no fault the function returns before composing anything, so nothing is shown or
    // tracked.
    fault ?: return
    TrackError(fault.resourceName)
    Text(
        text = stringResource(fault.sentence()),
        color = Palette.live,
        style = RelayType.body,
    )
}

/** Maps each fault to its string resource. */
private fun AccountFault.sentence(): Int = when (this) {
    // This when is an expression with no else branch. A new AccountFault case therefore fails to
    // compile until it is mapped here, and every NotKept instance shares one sentence.
    AccountFault.Offline -> R.string.account_fault_offline
    AccountFault.TimedOut -> R.string.account_fault_timed_out
    AccountFault.BadCode -> R.string.account_fault_bad_code
    AccountFault.AddressRefused -> R.string.account_fault_address_refused
    AccountFault.MailRefused -> R.string.account_fault_mail_refused
    AccountFault.TooManyCodes -> R.string.account_fault_too_many_codes
    AccountFault.ServiceDown -> R.string.account_fault_service_down
    AccountFault.SessionRevoked -> R.string.account_fault_session_revoked
    is AccountFault.NotKept -> R.string.account_fault_not_kept
    AccountFault.NotConfigured -> R.string.account_fault_not_configured
}

@Composable
private fun QuietButton(
    id: String,
    kind: ControlKind,
    label: String,
    enabled: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The button dims to DISABLED_ALPHA when disabled and passes enabled on to tapClickable. The
    // 44 dp floor keeps the tap target usable even for short labels.
    Box(
        modifier = modifier
            .heightIn(min = 44.dp)
            .alpha(if (enabled) 1f else DISABLED_ALPHA)
            .tapClickable(id = id, kind = kind, enabled = enabled, role = Role.Button, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text = label,
            color = Palette.inkMid,
            textAlign = TextAlign.Center,
            style = RelayType.figures(RelayType.body),
        )
    }
}

/**
 * A capsule input on the surface colour with ink text and no outline. The placeholder shows in
 * dim ink while the value is empty.
 */
@Composable
fun RelayField(
    value: String,
    onValueChange: (String) -> Unit,
    placeholder: String,
    label: String,
    style: TextStyle,
    keyboard: KeyboardOptions,
    actions: KeyboardActions,
    modifier: Modifier = Modifier,
) {
    // CircleShape on a wide box gives fully rounded ends, which is what makes the capsule.
    val shape = CircleShape
    // The text colour is forced to ink, overriding any colour in the given style. The box centres
    // its content only when the style is centre-aligned. Because no visible label is drawn, the
    // label is supplied as the content description.
    BasicTextField(
        value = value,
        onValueChange = onValueChange,
        singleLine = true,
        textStyle = style.copy(color = Palette.ink),
        cursorBrush = SolidColor(Palette.ink),
        keyboardOptions = keyboard,
        keyboardActions = actions,
        modifier = modifier.fillMaxWidth().semantics { contentDescription = label },
        decorationBox = { field ->
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = 52.dp)
                    .clip(shape)
                    .background(Palette.surface)
                    .padding(horizontal = 20.dp, vertical = 12.dp),
                contentAlignment = if (style.textAlign == TextAlign.Center) Alignment.Center
                else Alignment.CenterStart,
            ) {
                // The placeholder uses the same style as the typed text, so the two line up. It is
                // drawn before field(), so the cursor and text sit above it, and it vanishes with
                // the first character.
                if (value.isEmpty()) {
                    Text(
                        text = placeholder,
                        color = Palette.inkDim,
                        style = style,
                        modifier = Modifier.fillMaxWidth(),
                    )
                }
                field()
            }
        },
    )
}

/**
 * A full-width capsule button that shrinks slightly while pressed. The primary is a solid ink
 * slab; an outlined one has a transparent fill and a 44dp floor instead of 52dp. [detail] is
 * reported with the tap and is not drawn.
 */
@Composable
fun PillButton(
    text: String,
    primary: Boolean = false,
    enabled: Boolean = true,
    onClick: () -> Unit,
    id: String,
    kind: ControlKind,
    outlined: Boolean = false,
    detail: String? = null,
    vector: ImageVector? = null,
) {
    // primary wins over outlined. For example, primary and outlined together give an ink fill but
    // still the 44 dp height floor.
    val background = if (primary) Palette.ink else if (outlined) Color.Transparent else Palette.surface
    val textColor = if (primary) Palette.ground else Palette.ink
    val interaction = remember { MutableInteractionSource() }
    // The interaction source is shared with tapClickable, and the indication is null. The shrink
    // to 0.94 over PRESS_MS is therefore the only press feedback.
    val scale by animateFloatAsState(
        targetValue = if (interaction.collectIsPressedAsState().value) 0.94f else 1f,
        animationSpec = tween(PRESS_MS),
        label = "press",
    )
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = if (outlined) 44.dp else 52.dp)
            .graphicsLayer { scaleX = scale; scaleY = scale }
            .graphicsLayer {
                // ModulateAlpha applies the alpha to each draw call instead of rendering into an
                // offscreen layer first. The dimmed look is the same here because the children do
                // not overlap.
                alpha = if (enabled) 1f else DISABLED_ALPHA
                compositingStrategy = CompositingStrategy.ModulateAlpha
            }
            .clip(CircleShape)
            .background(background)
            .tapClickable(
                id = id, kind = kind, item = detail,
                interactionSource = interaction, indication = null, enabled = enabled, role = Role.Button, onClick = onClick,
            ),
        contentAlignment = Alignment.Center,
    ) {
        Row(
            modifier = Modifier.padding(horizontal = 16.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // The optional icon is BUTTON_GLYPH dp, tinted like the text, and sits 8 dp before the
            // label.
            vector?.let {
                Icon(
                    imageVector = it,
                    contentDescription = null,
                    modifier = Modifier.size(BUTTON_GLYPH.dp),
                    tint = textColor,
                )
            }
            // Up to two lines let a long label, such as a wait count, wrap instead of being cut
            // off.
            Text(
                text = text,
                color = textColor,
                textAlign = TextAlign.Center,
                maxLines = 2,
                style = RelayType.button,
            )
        }
    }
}

/**
 * Headline size at normal weight, used for the email field.
 */
@Composable
fun detailStyle(): TextStyle = RelayType.headline.copy(fontWeight = FontWeight(400))

/**
 * Shared by both button kinds, so disabled controls dim to the same level.
 */
private const val DISABLED_ALPHA = 0.4f
/**
 * Extra spacing between code digits, in sp.
 */
private const val CODE_TRACKING = 4
/**
 * Press shrink duration, in ms.
 */
private const val PRESS_MS = 180
/**
 * Crossfade duration for stage and header changes, in ms.
 */
private const val STATE_MS = 200
/**
 * Duration of the success fade and scale, in ms, which stays under the 800 ms hand-over wait.
 */
private const val SUCCESS_MS = 240
/**
 * Size of a PillButton icon, in dp.
 */
private const val BUTTON_GLYPH = 17
