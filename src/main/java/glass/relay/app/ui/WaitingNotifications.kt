/*
 * When waiting turns true on Android 13 or later, AskNotificationsWhileWaiting checks the
 * notifications grant and asks decide whether to request it. On Ask, it waits inside
 * PromiseLine.around, asks decide again, records the permission in RelayPrefs and launches the
 * system request. decide rebuilds its ledger from prefs on each call, so the second check sees any
 * ask recorded in the meantime.
 */
package glass.relay.app.ui

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import androidx.core.content.ContextCompat
import glass.relay.app.RelayPrefs
import glass.relay.app.telemetry.rememberTrackedLauncher
import glass.relay.bridge.onboarding.AppPermission
import glass.relay.bridge.onboarding.PermissionLedger
import glass.relay.bridge.onboarding.PermissionMoment
import glass.relay.bridge.onboarding.PermissionStatus
import glass.relay.bridge.onboarding.PromiseLine
import kotlinx.coroutines.delay

/**
 * Asks for the notifications permission while the user is waiting on work,
 * if [PermissionMoment] decides this is the moment to ask. The request runs
 * inside [PromiseLine.around], which reports through [onPromise].
 */
@Composable
fun AskNotificationsWhileWaiting(waiting: Boolean, onPromise: (Boolean) -> Unit = {}) {
    val context = LocalContext.current
    val prefs = remember { RelayPrefs(context) }
    val launcher = rememberTrackedLauncher(
        screen = "picker.permission",
        contract = ActivityResultContracts.RequestPermission(),
    ) {}

    // Keyed on waiting, so a change of waiting cancels the running effect, including a pending
    // delay before the sheet appears.
    LaunchedEffect(waiting) {
        // POST_NOTIFICATIONS is a runtime permission only from API 33 (TIRAMISU), so older
        // versions never request it.
        if (!waiting || Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return@LaunchedEffect
        val permission = AppPermission.Notifications
        val granted = ContextCompat.checkSelfPermission(
            context, Manifest.permission.POST_NOTIFICATIONS
        ) == PackageManager.PERMISSION_GRANTED

        if (decide(prefs, granted, permission) != PermissionMoment.Decision.Ask) return@LaunchedEffect

        PromiseLine.around(onPromise) {
            // A short beat before the system sheet covers the screen.
            delay(900)
            // Prefs are re-read after the 900 ms wait, but granted is still the value captured
            // before it.
            if (decide(prefs, granted, permission) == PermissionMoment.Decision.Ask) {
                // The ask is recorded before launching, so later decide calls see it even if no
                // result comes back.
                prefs.permissionsAsked += permission.raw
                launcher.launch(Manifest.permission.POST_NOTIFICATIONS)
                delay(400)
            }
        }
    }
}

private fun decide(prefs: RelayPrefs, granted: Boolean, permission: AppPermission): PermissionMoment.Decision {
    // The ledger comes from the stored list of asked permissions, which decide reads fresh on
    // every call.
    val ledger = PermissionLedger.of(prefs.permissionsAsked)
    val status = PermissionStatus.of(granted, ledger.everAsked(permission, Build.VERSION.SDK_INT))
    return PermissionMoment.WorkDone.decide(
        permission = permission,
        status = status,
        asked = ledger.asked,
        sdk = Build.VERSION.SDK_INT,
    )
}
