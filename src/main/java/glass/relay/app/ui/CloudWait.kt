package glass.relay.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import glass.relay.app.R
import glass.relay.app.RelayApplication
import glass.relay.bridge.box.ClaimStatus
import glass.relay.bridge.onboarding.OnboardingHome
import glass.relay.bridge.onboarding.OnboardingStep
import glass.relay.bridge.redeem.InstallMail
import glass.relay.bridge.steer.ControlKind
import kotlinx.coroutines.delay

// How long the computer stage waits between claim attempts.
private const val COMPUTER_POLL_MS = 20_000L

/**
 * The waiting stage of the computer path: mails the install line, keeps
 * claiming the box until it is claimed, and offers to resend the mail or to
 * switch to the managed home instead.
 */
@Composable
fun ComputerWaitStage(
    mailed: Boolean,
    onMailed: () -> Unit,
    onClaimed: () -> Unit,
    onHomeSaved: (OnboardingHome) -> Unit,
    model: SetupViewModel = viewModel(),
) {
    val ctx = LocalContext.current
    val app = RelayApplication.from(ctx)
    val claimant = app.claimant
    // Collection pauses while the lifecycle is below STARTED, so status-driven effects wait too.
    val status by claimant.status.collectAsStateWithLifecycle()

    // mail the install line on arrival, unless it was already mailed.
    LaunchedEffect(Unit) { if (!mailed) model.mailInstallLine(onMailed) }

    // until the box is claimed, retry the claim every COMPUTER_POLL_MS.
    LaunchedEffect(claimant, app) {
        // Reads the live status value rather than the collected one, so the loop is not restarted
        // on each status change. The first attempt comes only after a full 20 s wait, and the loop
        // is cancelled when this stage leaves composition.
        while (claimant.status.value != ClaimStatus.Claimed) {
            delay(COMPUTER_POLL_MS)
            // The account state is read again on every attempt, so a sign-in made while waiting is
            // picked up by the next try.
            claimant.claimIfNeeded(app.account.state)
        }
    }

    // once claimed, pause briefly so the connected state shows, then move on.
    LaunchedEffect(status) {
        if (status == ClaimStatus.Claimed) {
            // This effect restarts whenever status changes. If the status leaves Claimed within
            // these 800 ms, the delay is cancelled and onClaimed is not called.
            delay(800)
            onClaimed()
        }
    }

    val step = OnboardingStep.AwaitingBox(OnboardingHome.Own)
    // Counts as sent when the caller says so, or when the model's last outcome reports a send.
    // This covers a mail sent before this stage was shown.
    val sent = mailed || model.installMail?.isSent == true

    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = LocalPageGutter.current.dp, vertical = 32.dp),
        verticalArrangement = Arrangement.spacedBy(24.dp),
        horizontalAlignment = Alignment.Start,
    ) {

        // The !! requires AwaitingBox to carry a title key, a glyph and a detail key; a null would
        // throw during composition.
        val title = stringResource(stepString(step.titleKey!!))
        if (status == ClaimStatus.Claimed) {
            // connected: just the check mark and the title.
            StepHeader(Icons.Filled.CheckCircle, title)
        } else {
            // not connected yet: the step's glyph, with its detail once the mail went out.
            StepHeader(glyphOf(step.glyph!!), title,
                detail = if (sent) stringResource(stepString(step.detailKey!!)) else null, emphasized = true)
        }

        // the sentence for the last install mail outcome, if there is one.
        val installMail = model.installMail
        val installLine = installMail?.let { installSentence(it) }
        Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text(stringResource(R.string.install_check_email), style = RelayType.rowTitle, color = Palette.ink)
            if (installLine != null) {
                Text(installLine, style = RelayType.body, color = Palette.inkMid)
            }
        }

        // not connected yet: resend the mail, or switch to the cloud.
        if (status != ClaimStatus.Claimed) {
            // Disabled while a mail is in flight, so taps cannot start overlapping sends; the
            // label says so meanwhile.
            PillButton(
                stringResource(
                    if (model.mailing) R.string.install_sending else R.string.install_send_again
                ),
                false,
                enabled = !model.mailing,
                onClick = { model.mailInstallLine(onMailed) },
                id = "onboarding.computer.send_again",
                kind = ControlKind.SEND,
            )
            // Guarded by busy rather than mailing, so switching homes stays possible during a
            // resend.
            PillButton(
                stringResource(R.string.wait_use_cloud),
                false,
                enabled = !model.busy,
                kind = ControlKind.ACCOUNT,
                onClick = { model.chooseHome(OnboardingHome.Managed, onHomeSaved) },
                id = "onboarding.computer.use_cloud",
                outlined = true,
            )
            // The outcome of the last home choice, shown only while the box is still unclaimed.
            model.homeChoice?.sentence?.let { sentence ->
                Text(
                    stringResource(homeString(sentence)),
                    modifier = Modifier.fillMaxWidth(),
                    color = Palette.inkMid,
                    textAlign = TextAlign.Center,
                    style = RelayType.body,
                )
            }
        }
    }
}

/** The sentence shown for an install mail outcome. */
@Composable
private fun installSentence(outcome: InstallMail.Outcome): String = when (outcome) {
    is InstallMail.Outcome.Sent -> stringResource(R.string.install_sent_to, outcome.to)
    InstallMail.Outcome.SignInFirst -> stringResource(R.string.redeem_sign_in_first)
    InstallMail.Outcome.NoGlasses -> stringResource(R.string.install_no_glasses)
    InstallMail.Outcome.AlreadySetUp -> stringResource(R.string.install_already_set_up)
    // A rate limit is worded as the mail having already been sent.
    InstallMail.Outcome.RateLimited -> stringResource(R.string.install_already_sent)
    InstallMail.Outcome.MailFailed -> stringResource(R.string.install_mail_failed)
    // Offline and unreachable reuse the redeem flow's wording.
    InstallMail.Outcome.Offline -> stringResource(R.string.redeem_offline)
    InstallMail.Outcome.Failed -> stringResource(R.string.redeem_unreachable)
}

/** The string resource for a claim error, by name. */
fun claimString(name: String): Int = when (name) {
    "box_our_side" -> R.string.box_our_side
    "box_still_setting_up" -> R.string.box_still_setting_up
    "box_almost_ready" -> R.string.box_almost_ready
    "box_sign_in_first" -> R.string.box_sign_in_first
    "box_too_long" -> R.string.box_too_long
    "box_not_configured" -> R.string.box_not_configured
    "box_signed_out" -> R.string.box_signed_out
    "box_unreachable" -> R.string.box_unreachable
    "box_offline" -> R.string.box_offline
    "claim_unreachable" -> R.string.claim_unreachable
    "claim_refused" -> R.string.claim_refused
    "claim_set_up_again" -> R.string.claim_set_up_again
    "claim_too_old" -> R.string.claim_too_old
    "claim_not_kept" -> R.string.claim_not_kept
    "claim_waking" -> R.string.claim_waking
    else -> error("no string for $name")
}
