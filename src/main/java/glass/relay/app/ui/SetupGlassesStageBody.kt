/*
 * Drives the Bluetooth part of glasses setup, where SetupGlassesStage keeps the permission status,
 * a tapped flag, an unanswered-ask timer and a result launcher, and hands them to
 * SetupGlassesStageBody, which asks PermissionMoment.glassesStep which of four screens to draw.
 * The status is read at first composition, again after each permission result and on every resume.
 * An ask is recorded before the system dialog is launched, and the result callback records the
 * answer, zeroes the timer and rereads the status. While the status stays NotDetermined, a loop
 * wakes every 500 ms and stores how long the ask in flight has waited, which can move the step to
 * the Unanswered screen.
 */
package glass.relay.app.ui

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import android.os.SystemClock
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleEventEffect
import glass.relay.app.R
import glass.relay.app.RelayPrefs
import glass.relay.app.telemetry.TrackedLauncher
import glass.relay.app.telemetry.rememberTrackedLauncher
import glass.relay.bridge.onboarding.AppPermission
import glass.relay.bridge.onboarding.PermissionMoment
import glass.relay.bridge.onboarding.PermissionStatus
import kotlinx.coroutines.delay

/**
 * Holds no state of its own; each invoke reads the shared holders it was given, so a new instance
 * can be built on every composition without losing anything.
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
        // Reading tapped.value and unansweredMs.longValue here ties this composition to them, so a
        // tap or a timer tick chooses the screen again.
        val step = PermissionMoment.glassesStep(status, tapped.value, unansweredMs.longValue)
        when (step) {
            PermissionMoment.GlassesStep.Scan -> scan()
            PermissionMoment.GlassesStep.ReasonFirst ->
                GlassesPoster(media = { ReasonFirstPoster() }) {
                    SetupGlassesStageReason(askBluetooth, offersEarbuds, onPhoneOnly)
                }
            // The unanswered poster receives the same launcher, flight and timer that askBluetooth
            // uses.
            PermissionMoment.GlassesStep.Unanswered ->
                GlassesPoster(
                    media = { UnansweredPoster(context, prefs, flight, ask, moment, unansweredMs) },
                    choices = { UnansweredChoices(offersEarbuds, onPhoneOnly) },
                )
            // The blocked screen gets only the context, not the launcher.
            PermissionMoment.GlassesStep.Blocked ->
                GlassesPoster(
                    media = { BlockedPoster(context) },
                    choices = { BlockedChoices(offersEarbuds, onPhoneOnly) },
                )
        }
    }
}

/**
 * The glasses step around its [scan]: asks for Bluetooth when the step wants it, times an ask
 * left unanswered, and lets [SetupGlassesStageBody] pick the screen. [asksOnArrival] asks as soon
 * as the step shows, when the ask is still due.
 */
@Composable
fun SetupGlassesStage(
    prefs: RelayPrefs,
    scan: @Composable () -> Unit,
    onPhoneOnly: () -> Unit,
    offersEarbuds: Boolean,
    asksOnArrival: Boolean,
) {
    val context = LocalContext.current
    val moment = PermissionMoment.ConnectGlasses
    val asked = listOf(AppPermission.Bluetooth)
    // Remembered, so one Flight is shared by the ask, the result callback and the timer loop
    // across recompositions.
    val flight = remember { SetupPermissions.Flight() }
    // A snapshot rather than a live value: it changes only where it is reassigned below.
    var status by remember { mutableStateOf(SetupPermissions.status(context, prefs, AppPermission.Bluetooth)) }
    val tapped = remember { mutableStateOf(false) }
    val unansweredMs = remember { mutableLongStateOf(0L) }
    // The callback ignores the granted map it is given and rereads the status instead; zeroing the
    // timer first drops the wait that could show the Unanswered screen.
    val ask = rememberTrackedLauncher("picker.permission", ActivityResultContracts.RequestMultiplePermissions()) {
        SetupPermissions.noteAnswered(context, prefs, moment, asked, flight)
        unansweredMs.longValue = 0L
        status = SetupPermissions.status(context, prefs, AppPermission.Bluetooth)
    }
    // Read again on resume, so Bluetooth allowed in Android's settings ("Open settings") is noticed on return.
    LifecycleEventEffect(Lifecycle.Event.ON_RESUME) { status = SetupPermissions.status(context, prefs, AppPermission.Bluetooth) }
    // noteAsked runs before launch, so the ask is recorded before any result can come back.
    val askBluetooth: () -> Unit = {
        tapped.value = true
        SetupPermissions.noteAsked(context, prefs, moment, asked, flight)
        ask.launch(moment.manifest(asked, SetupPermissions.sdk).toTypedArray())
    }
    // Keyed on Unit, so it runs once each time the stage enters composition, using the status and
    // ask ledger of that moment, and asks only when asksOnArrival is set and toAsk returns
    // something due.
    LaunchedEffect(Unit) {
        val due = moment.toAsk(mapOf(AppPermission.Bluetooth to status), SetupPermissions.ledger(prefs).asked, sdk = SetupPermissions.sdk)
        if (asksOnArrival && due.isNotEmpty()) askBluetooth()
    }
    // While an ask is out and nothing came back, count how long it has waited.
    LaunchedEffect(status) {
        // The effect is keyed on status, so when the status leaves NotDetermined it is restarted
        // and the new loop exits at once.
        while (status == PermissionStatus.NotDetermined) {
            delay(UNANSWERED_TICK_MS)
            // An atMs of 0 leaves the timer alone; with atMs 10000 and a clock of 13500,
            // unansweredMs becomes 3500.
            if (flight.atMs != 0L) unansweredMs.longValue = SystemClock.elapsedRealtime() - flight.atMs
        }
    }
    // The trailing () calls the body's invoke operator.
    SetupGlassesStageBody(status, scan, tapped, unansweredMs, askBluetooth, offersEarbuds, onPhoneOnly, context, prefs, flight, ask, moment)()
}

/**
 * The timer advances in 500 ms steps, so unansweredMs can lag the real wait by up to that much.
 */
private const val UNANSWERED_TICK_MS = 500L

/** The reason-first poster's media: why the glasses step asks for Bluetooth. */
@Composable
internal fun ColumnScope.ReasonFirstPoster() {
    Text(
        stringResource(R.string.setup_permission_bluetooth),
        style = RelayType.body,
        color = Palette.inkMid,
        textAlign = TextAlign.Center,
        modifier = Modifier.fillMaxWidth(),
    )
}

/** The string for [PermissionMoment.bluetoothOffKey] at [sdk]. */
internal fun bluetoothOffString(sdk: Int): Int = when (PermissionMoment.bluetoothOffKey(sdk)) {
    "setup_bluetooth_off_nearby" -> R.string.setup_bluetooth_off_nearby
    else -> R.string.setup_bluetooth_off_location
}

/** Opens this app's page in the system settings, where a refused permission can be given. */
internal fun openAppDetails(context: Context) {
    // The package: URI names this app, so the details page opened is this app's own.
    val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", context.packageName, null))
    // Starting an activity from a context that is not an Activity needs FLAG_ACTIVITY_NEW_TASK.
    if (context !is Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    // Any failure to start the page is swallowed and nothing is reported.
    runCatching { context.startActivity(intent) }
}
