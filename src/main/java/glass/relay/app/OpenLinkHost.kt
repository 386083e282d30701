/*
 * Watches the application's pending open link, passes each one to openLinks, and writes the values
 * and onboarding flags the decision yields into the "relay" preferences through one editor. When
 * the decision asks for a claim, claimIfNeeded runs on a scope that belongs to this composable. A
 * notice to show now is held in state that drives an alert until it is dismissed. onChanged fires
 * once each link has been processed.
 */
package glass.relay.app

import android.content.Context

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.runtime.collectAsState

import glass.relay.app.telemetry.TrackAlert
import glass.relay.app.telemetry.TrackedTextButton
import glass.relay.app.ui.Palette
import glass.relay.app.ui.RelayType
import glass.relay.bridge.account.OpenLink
import glass.relay.bridge.steer.ControlKind

import kotlinx.coroutines.launch

/**
 * Handles a pending open link: opens it, stores what it leaves behind in the "relay" preferences,
 * starts a claim when the link asks for one, and shows the resulting notice in a dialog.
 *
 * @param onChanged Called after a link has been handled.
 */
@Composable
fun OpenLinkHost(onChanged: () -> Unit) {
    val context = LocalContext.current
    val application = remember { RelayApplication.from(context) }
    val pending by application.openLink.collectAsState()
    // Holds the notice being shown; null hides the dialog.
    val saidAs = remember { mutableStateOf<OpenLink.Notice?>(null) }
    val waits = rememberCoroutineScope()

    LaunchedEffect(pending) {
        // Writing null below changes the key and restarts this effect, which then exits here.
        val link = pending ?: return@LaunchedEffect
        // Consume it before anything that could throw.
        application.openLink.value = null

        val decision = application.openLinks.open(link)
        // Every put and remove goes into one editor, so the single apply below writes them
        // together without blocking.
        val say = context.getSharedPreferences("relay", Context.MODE_PRIVATE).edit().apply {
            decision.toKeep.forEach { (key, value) -> putString(key, value) }
        }
        val out = OpenLink.leaves(decision.decision)
        if (out.signedInByLink) say.putBoolean("onboarding.signedInByLink", true)
        if (out.clearNotice) say.remove("onboarding.signInNotice")
        out.notice?.let { say.putString("onboarding.signInNotice", it.wire) }
        say.apply()

        // The claim runs on the composable's scope, so it keeps going when clearing openLink
        // restarts and cancels this effect.
        if (decision.decision.claim) waits.launch {
            application.claimant.claimIfNeeded(application.account.state)
        }

        saidAs.value = out.sayNow
        onChanged()
    }

    saidAs.value?.let { said ->
        val close = remember { { saidAs.value = null } }
        TrackAlert("alert.open_link_host.open_link_host.link_ok")
        AlertDialog(
            onDismissRequest = close,
            confirmButton = { TrackedTextButton("open_link_host.open_link_host.link_ok", ControlKind.GO, close) { Text(stringResource(R.string.onboarding_ok)) } },
            text = { Text(stringResource(said.resource()), color = Palette.ink, style = RelayType.body) },
            containerColor = Palette.raised,
        )
    }
}

/**
 * The when has no else branch, so any new Notice case fails to compile until it gets a string
 * here.
 */
private fun OpenLink.Notice.resource(): Int = when (this) {
    OpenLink.Notice.OtherAccount -> R.string.open_link_other_account
    OpenLink.Notice.Used -> R.string.open_link_used
    OpenLink.Notice.Expired -> R.string.open_link_expired
    OpenLink.Notice.Unknown -> R.string.open_link_unknown
    OpenLink.Notice.TryAgain -> R.string.open_link_try_again
}
