package glass.relay.app.ui

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import glass.relay.app.RelayPrefs
import glass.relay.app.telemetry.TrackedLauncher
import glass.relay.bridge.onboarding.PermissionMoment
import glass.relay.bridge.onboarding.PermissionStatus

/**
 * Shows one of four glasses-stage screens, chosen from the permission status, whether the user
 * tapped, and how long the request has gone unanswered.
 */
internal class SetupGlassesStageBody(
    private val status: PermissionStatus,
    private val scan: @Composable () -> Unit,
    private val tapped: MutableState<Boolean>,
    private val unansweredMs: MutableLongState,
    private val askBluetooth: () -> Unit,
    private val offersEarbuds: Boolean,
    private val onPhoneOnly: () -> Unit,
    private val context: Context,
    private val prefs: RelayPrefs,
    private val flight: SetupPermissions.Flight,
    private val ask: TrackedLauncher<Array<String>>,
    private val moment: PermissionMoment,
) {
    @Composable
    operator fun invoke() {
        // Recomputed on every recomposition, so a change to tapped or unansweredMs switches the
        // screen directly.
        val step = PermissionMoment.glassesStep(status, tapped.value, unansweredMs.longValue)
        when (step) {
            PermissionMoment.GlassesStep.Scan -> scan()
            PermissionMoment.GlassesStep.ReasonFirst ->
                GlassesPoster(media = { ReasonFirstPoster() }) {
                    SetupGlassesStageReason(askBluetooth, offersEarbuds, onPhoneOnly)
                }
            // Unanswered is the only step given the launcher, flight and unansweredMs.
            PermissionMoment.GlassesStep.Unanswered ->
                GlassesPoster(
                    media = { UnansweredPoster(context, prefs, flight, ask, moment, unansweredMs) },
                    choices = { UnansweredChoices(offersEarbuds, onPhoneOnly) },
                )
            PermissionMoment.GlassesStep.Blocked ->
                GlassesPoster(
                    media = { BlockedPoster(context) },
                    choices = { BlockedChoices(offersEarbuds, onPhoneOnly) },
                )
        }
    }
}
