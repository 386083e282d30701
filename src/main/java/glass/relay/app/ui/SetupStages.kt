/*
 * Builds the redeem step of setup: a code field, a confirm button and one fault line, all read
 * from and written to a SetupViewModel. Typing goes through model.edit, and both the keyboard's
 * Done key and the button call model.redeem with the caller's onAnswered callback. The fault line
 * prefers the model's latest outcome over the gate's own fault. Bridge copy values carry resource
 * names, which redeemString and homeString turn into Android string ids, and the outcome sentence
 * can gain an appended retry wait.
 */
package glass.relay.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.em
import androidx.lifecycle.viewmodel.compose.viewModel
import glass.relay.app.R
import glass.relay.app.telemetry.TrackError
import glass.relay.bridge.onboarding.OnboardingStep
import glass.relay.bridge.redeem.RedeemCopy
import glass.relay.bridge.redeem.RedeemGate
import glass.relay.bridge.redeem.RedeemOutcome
import glass.relay.bridge.redeem.RetryAfter
import glass.relay.bridge.steer.ControlKind

/**
 * Shows the redeem step without a hero; a non-null title or note replaces the step page's own
 * title or detail text.
 */
@Composable
fun RedeemStage(
    onAnswered: () -> Unit,
    model: SetupViewModel = viewModel(),
    title: String? = null,
    note: String? = null,
) {
    // The gate is read once here and used both to enable the button and as the fallback source of
    // the fault line.
    val gate = model.gate
    StepPage(OnboardingStep.Redeem, hero = false, titleOverride = title, detailOverride = note) {
        Column(verticalArrangement = Arrangement.spacedBy(16.dp)) {
            // The keyboard forces capitals, turns autocorrect off and offers ASCII keys, matching
            // the grouped placeholder; Done submits as the button does.
            RelayField(
                value = model.typed,
                onValueChange = model::edit,
                placeholder = "XXXX-XXXX-XXXX",
                label = stringResource(R.string.redeem_field_label),
                style = RelayType.figures(RelayType.title).copy(letterSpacing = 0.08.em),
                keyboard = KeyboardOptions(
                    capitalization = KeyboardCapitalization.Characters,
                    autoCorrectEnabled = false,
                    keyboardType = KeyboardType.Ascii,
                    imeAction = ImeAction.Done,
                ),
                actions = KeyboardActions(
                    onDone = { model.redeem(onAnswered) },
                ),
            )

            // The label changes to the checking text while busy, and the button stays disabled
            // until the gate is Ready and no attempt is running.
            PillButton(
                text = stringResource(if (model.busy) R.string.redeem_checking else R.string.redeem_confirm),
                primary = true,
                enabled = gate is RedeemGate.Ready && !model.busy,
                onClick = { model.redeem(onAnswered) },
                id = "redeem.confirm",
                kind = ControlKind.PAY,
            )

            // The outcome and fault are copied to locals so the when below can smart-cast them
            // after its null checks.
            val outcome = model.outcome
            val fault = gate.fault
            // If neither branch matches, no fault line is drawn; this includes an outcome that
            // holds a receipt.
            when {
                // An answered attempt without a receipt shows its own
                // sentence; it outranks the gate's fault.
                outcome != null && outcome.receipt == null -> {
                    // The same resource name that picks the shown sentence is also passed to error
                    // tracking.
                    TrackError(outcome.sentence.resourceName)
                    Fault(sentence(outcome))
                }
                // Otherwise the gate's fault, if it holds one.
                fault != null -> {
                    TrackError(fault.resourceName)
                    Fault(stringResource(redeemString(fault)))
                }
            }
        }
    }
}

/**
 * The outcome's sentence, with the wait before the next attempt appended
 * when the outcome carries one.
 */
@Composable
private fun sentence(outcome: RedeemOutcome): String {
    // The base text comes from the outcome's copy, so an unlisted resource name throws here
    // through redeemString.
    val base = stringResource(redeemString(outcome.sentence))
    // An outcome with no retry shows only its base sentence.
    val retry = outcome.retry ?: return base
    // Minutes and Hours fill their string with the count n; for example, Minutes with n = 5 passes
    // 5 as the format argument.
    val tail = when (retry) {
        is RetryAfter.Minutes -> stringResource(R.string.redeem_retry_minutes, retry.n)
        is RetryAfter.Hours -> stringResource(R.string.redeem_retry_hours, retry.n)
        // Moment, Minute and Hour carry no count, so their strings are used as they are.
        RetryAfter.Moment -> stringResource(R.string.redeem_retry_moment)
        RetryAfter.Minute -> stringResource(R.string.redeem_retry_minute)
        RetryAfter.Hour -> stringResource(R.string.redeem_retry_hour)
    }
    // The base and tail are joined by one space; a base "A" and tail "B" give "A B".
    return "$base $tail"
}

/** A fault line, full width, in the live tint. */
@Composable
fun Fault(text: String) {
    // The text fills the row's width, so its line breaks follow the column width.
    Text(text, style = RelayType.body, color = Palette.live, modifier = Modifier.fillMaxWidth())
}

/**
 * The string resource for a redeem copy, looked up by the copy's resource
 * name. An unknown name is an error.
 */
internal fun redeemString(copy: RedeemCopy): Int = when (copy.resourceName) {
    "redeem_signed_out" -> R.string.redeem_signed_out
    "redeem_already_redeemed" -> R.string.redeem_already_redeemed
    "redeem_entry_mistyped" -> R.string.redeem_entry_mistyped
    "redeem_already_yours" -> R.string.redeem_already_yours
    "redeem_entry_too_long" -> R.string.redeem_entry_too_long
    "redeem_app_fault" -> R.string.redeem_app_fault
    "redeem_serial_blocked" -> R.string.redeem_serial_blocked
    "redeem_unknown_serial" -> R.string.redeem_unknown_serial
    "redeem_redeemed" -> R.string.redeem_redeemed
    "redeem_not_yet" -> R.string.redeem_not_yet
    "redeem_wrong_glasses" -> R.string.redeem_wrong_glasses
    "redeem_offline" -> R.string.redeem_offline
    "redeem_sign_in_first" -> R.string.redeem_sign_in_first
    "redeem_unreachable" -> R.string.redeem_unreachable
    "redeem_busy" -> R.string.redeem_busy
    "redeem_rate_limited" -> R.string.redeem_rate_limited
    "redeem_entry_unreadable" -> R.string.redeem_entry_unreadable
    else -> error("no string for ${copy.resourceName}")
}

/** The string resource for a home screen message name. An unknown name is an error. */
fun homeString(name: String): Int = when (name) {
    "home_failed" -> R.string.home_failed
    "redeem_offline" -> R.string.redeem_offline
    "redeem_sign_in_first" -> R.string.redeem_sign_in_first
    else -> error("no string for $name")
}
