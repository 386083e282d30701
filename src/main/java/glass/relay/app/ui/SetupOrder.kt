package glass.relay.app.ui

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.togetherWith
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.res.stringResource
import androidx.lifecycle.viewmodel.compose.viewModel
import glass.relay.app.R
import glass.relay.bridge.diagnostics.AppJournal
import glass.relay.bridge.redeem.OrderCode
import glass.relay.bridge.redeem.OrderLink
import glass.relay.bridge.steer.ControlKind

/**
 * Setup's order step: sign in with the email the order was sent to, or switch to entering an
 * order code. The two ways cross-fade into each other; the footer of each holds the link to the
 * other one, followed by the enclosing [LocalSetupFoot].
 *
 * On the email way the shared [SignInScreen] is shown with the order title and the line picked by
 * [OrderLink.line] from [signedInAs] and the latest [lookup]. When the lookup can be retried, a
 * try-again button sits in the footer, disabled while [lookingUp]. Typing the address already
 * signed in is rejected with its own message. Linking, sending the email, retrying and opening
 * the code way are recorded in the [AppJournal].
 *
 * On the code way [RedeemStage] is shown; a redeemed code exits through [onRedeemed].
 */
@Composable
fun OrderStage(
    signedInAs: String?,
    lookup: OrderCode.Outcome?,
    lookingUp: Boolean,
    lookedUpFor: String?,
    onRetry: () -> Unit,
    onRedeemed: () -> Unit,
    onSignedIn: () -> Unit,
) {
    // Which way is shown survives recreation; the clock feeds the journal entries.
    var withCode by rememberSaveable { mutableStateOf(false) }
    // Remembered so the clock lambda keeps one identity across recompositions.
    val now: () -> Long = remember { { System.currentTimeMillis() } }
    // Read before either provider below replaces it, so each new footer appends the enclosing one
    // instead of invoking itself.
    val foot = LocalSetupFoot.current
    AnimatedContent(
        targetState = withCode,
        transitionSpec = { fadeIn(tween(STATE_MS)) togetherWith fadeOut(tween(STATE_MS)) },
        label = "order-way",
    ) { inCode ->
        if (inCode) {
            CompositionLocalProvider(
                LocalSetupFoot provides {
                    SetupLink(
                        title = stringResource(R.string.setup_order_use_email),
                        id = "onboarding.order.use_email",
                        kind = ControlKind.SET,
                        onClick = { withCode = false },
                    )
                    // The enclosing footer always comes after this way's own controls, and is
                    // skipped when nothing encloses the step.
                    foot?.invoke()
                },
            ) {
                RedeemStage(
                    onAnswered = onRedeemed,
                    title = stringResource(R.string.setup_order_code_title),
                    note = stringResource(R.string.setup_order_code_line),
                )
            }
        } else {
            // The view model is keyed by the address the order was looked up for.
            val model: SignInViewModel = viewModel(key = "setup.order.${lookedUpFor.orEmpty()}")
            // Recomputed on each composition, so the line follows every new lookup outcome.
            val line = OrderLink.line(signedInAs, lookup)
            CompositionLocalProvider(
                LocalSetupFoot provides {
                    // With no lookup outcome yet there is nothing to retry, so no button appears;
                    // OrderLink.retries decides for the rest.
                    if (lookup != null && OrderLink.retries(lookup)) {
                        // While a lookup runs, the label changes and the button is disabled, so a
                        // second retry cannot start on top of it.
                        PillButton(
                            text = stringResource(
                                if (lookingUp) R.string.setup_order_looking
                                else R.string.setup_order_try_again,
                            ),
                            primary = false,
                            onClick = { AppJournal.shared.record(OrderLink.journal(OrderLink.Event.Retry, now())); onRetry() },
                            enabled = !lookingUp,
                            id = "onboarding.order.try_again",
                            kind = ControlKind.SET,
                        )
                    }
                    SetupLink(
                        title = stringResource(R.string.setup_order_have_code),
                        id = "onboarding.order.have_code",
                        kind = ControlKind.SET,
                        onClick = {
                            AppJournal.shared.record(OrderLink.journal(OrderLink.Event.CodeOpened, now()))
                            withCode = true
                        },
                    )
                    // Same ordering as on the code way: the link to the other way first, then the
                    // enclosing footer.
                    foot?.invoke()
                },
            ) {
                // Returning null from rejection accepts the address; only the address already
                // signed in is refused, with its own message.
                SignInScreen(
                    onSignedIn = { AppJournal.shared.record(OrderLink.journal(OrderLink.Event.Linked, now())); onSignedIn() },
                    model = model,
                    title = stringResource(R.string.setup_order_title),
                    lead = lineString(line),
                    validate = { typed -> if (OrderLink.isSame(typed, signedInAs)) R.string.setup_order_same_address else null },
                    onCodeSent = { AppJournal.shared.record(OrderLink.journal(OrderLink.Event.EmailSent, now())) },
                )
            }
        }
    }
}

/** Resolves the composed order line to its string resource. */
@Composable
private fun lineString(line: OrderLink.Line): String = when (line.key) {
    "setup_order_line_address" -> stringResource(R.string.setup_order_line_address, line.address.orEmpty())
    "setup_order_line_retry" -> stringResource(R.string.setup_order_line_retry)
    "setup_order_line_none" -> stringResource(R.string.setup_order_line_none)
    else -> error("no string for ${line.key}")
}

/**
 * Used for both the fade-in and the fade-out, so the two ways cross-fade over 200 ms.
 */
private const val STATE_MS = 200
