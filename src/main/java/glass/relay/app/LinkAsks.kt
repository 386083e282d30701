package glass.relay.app

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.lifecycle.viewmodel.compose.viewModel
import glass.relay.app.telemetry.TrackAlert
import glass.relay.app.telemetry.TrackError
import glass.relay.app.telemetry.TrackScreen
import glass.relay.app.telemetry.TrackedTextButton
import glass.relay.app.ui.Palette
import glass.relay.app.ui.PushedBar
import glass.relay.app.ui.RedeemStage
import glass.relay.app.ui.RelayType
import glass.relay.app.ui.SetupViewModel
import glass.relay.bridge.box.PairingLink
import glass.relay.bridge.steer.ControlKind

/** One question the live relay has to put to the owner. */
sealed interface LinkAsk {
    /** The relay handed us a pairing link — name its relay host and ask whether to connect. */
    data class Pair(val link: PairingLink) : LinkAsk

    /** The pairing went through — just say so. */
    data object Paired : LinkAsk

    /** The pairing did not go through — say so. */
    data object PairFailed : LinkAsk

    /** Our link to the relay was cut — say so. */
    data object CutOff : LinkAsk

    /** The relay sent a code to redeem. The dialog is the onboarding's own redeem step,
     * filled in with [seed]. */
    data class Redeem(val seed: String) : LinkAsk
}

/** Shows [ask] as a dialog and hands its answer back: [onAnswer] gets null when the ask is
 * dismissed, or the follow-up ask once the owner chose to connect; [onPair] runs when they
 * connect — whether the call took is what decides the follow-up. */
@Composable
fun LinkAskView(ask: LinkAsk, onAnswer: (LinkAsk?) -> Unit, onPair: (PairingLink) -> Boolean) {
    // Null means the ask is done with no follow-up. Wrapping it as a local function lets the
    // dismiss paths pass it as a reference.
    fun answer() = onAnswer(null)
    when (ask) {
        is LinkAsk.Pair -> {
            TrackAlert("alert.link_ask.pair")
            // Connecting replaces this ask rather than closing it. The Boolean from onPair picks
            // Paired or PairFailed as the next ask.
            AlertDialog(
                onDismissRequest = { answer() },
                title = { Text(stringResource(R.string.link_pair_title), color = Palette.ink, style = RelayType.rowTitle) },
                text = {
                    Text(
                        stringResource(R.string.link_pair_message, ask.link.relayHost),
                        color = Palette.inkMid,
                        style = RelayType.body,
                    )
                },
                confirmButton = {
                    TrackedTextButton(
                        "link_asks.link_ask_view.link_pair_connect",
                        ControlKind.ACCOUNT,
                        onClick = { onAnswer(
                            if (onPair(ask.link)) LinkAsk.Paired else LinkAsk.PairFailed
                        ) },
                    ) { Text(stringResource(R.string.link_pair_connect)) }
                },
                dismissButton = {
                    TrackedTextButton(
                        "link_asks.link_ask_view.link_cancel",
                        ControlKind.GO,
                        ::answer,
                    ) { Text(stringResource(R.string.link_cancel)) }
                },
                containerColor = Palette.raised,
            )
        }
        // No detail, so the notice has only a title.
        LinkAsk.Paired -> Notice(stringResource(R.string.link_paired_title), null, onDismiss = ::answer)
        LinkAsk.PairFailed -> {
            TrackError("link.pair_failed")
            Notice(stringResource(R.string.link_pair_failed_title), stringResource(R.string.advanced_not_kept), onDismiss = ::answer)
        }
        LinkAsk.CutOff -> {
            TrackError("link.cut_off")
            Notice(stringResource(R.string.link_cut_off_title), stringResource(R.string.link_cut_off_message), onDismiss = ::answer)
        }
        is LinkAsk.Redeem -> {
            TrackScreen("dialog.link_ask.redeem")
            // Platform default width is off so the fillMaxSize column below can cover the whole
            // screen, like the onboarding step.
            Dialog(
                onDismissRequest = ::answer,
                properties = DialogProperties(usePlatformDefaultWidth = false),
            ) {
                // Taken from the current ViewModelStoreOwner, so the same model survives
                // recomposition of the dialog.
                val model: SetupViewModel = viewModel()
                // Keyed on the ask, so the seed is written once per distinct Redeem and
                // recomposition never overwrites what the owner has since typed. Because Redeem is
                // a data class, an equal ask with an equal seed does not re-run it.
                LaunchedEffect(ask) { model.edit(ask.seed) }
                Column(
                    Modifier.fillMaxSize().background(Palette.ground),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start,
                ) {
                    // Back in the bar dismisses without a follow-up, the same as an outside tap.
                    PushedBar("", ::answer)
                    // Closes only once the outcome carries a receipt. Any other outcome keeps the
                    // dialog open so the stage can show it.
                    RedeemStage(
                        onAnswered = { if (model.outcome?.receipt != null) answer() },
                        model = model,
                        title = stringResource(R.string.onboarding_title_redeem),
                        note = stringResource(R.string.onboarding_detail_redeem),
                    )
                }
            }
        }
    }
}

/** A note the owner just reads and dismisses. */
@Composable
private fun Notice(title: String, detail: String?, onDismiss: () -> Unit) {
    // Every notice logs this same alert id, whichever note it shows.
    TrackAlert("alert.link_asks.notice.link_ok")
    // A null detail leaves out the text slot entirely rather than showing an empty line.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(title, color = Palette.ink, style = RelayType.rowTitle) },
        text = if (detail == null) null else {
            { Text(detail, color = Palette.inkMid, style = RelayType.body) }
        },
        confirmButton = {
            TrackedTextButton(
                "link_asks.notice.link_ok",
                ControlKind.GO,
                onDismiss,
            ) { Text(stringResource(R.string.link_ok)) }
        },
        containerColor = Palette.raised,
    )
}
