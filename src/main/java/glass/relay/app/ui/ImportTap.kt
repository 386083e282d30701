/*
 * Builds a tap handler that works out which permissions the first import still lacks, records them
 * as asked and launches the system request. The launcher's callback starts the import whatever the
 * user granted, and when nothing is left to ask the import starts at once.
 */
package glass.relay.app.ui

import android.content.pm.PackageManager
import android.os.Build

import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.core.content.ContextCompat

import glass.relay.app.RelayApplication
import glass.relay.app.RelayPrefs
import glass.relay.app.telemetry.rememberTrackedLauncher
import glass.relay.bridge.onboarding.AppPermission
import glass.relay.bridge.onboarding.PermissionLedger
import glass.relay.bridge.onboarding.PermissionMoment
import glass.relay.bridge.onboarding.PermissionStatus

/**
 * The import action: asks for whatever the FirstImport moment still needs,
 * then starts the import once the request returns, or at once when nothing
 * is left to ask.
 */
@Composable
fun rememberImportTap(app: RelayApplication): () -> Unit {
    val prefs = remember { RelayPrefs(app) }
    val launcher = rememberTrackedLauncher(
        screen = "picker.permission",
        contract = ActivityResultContracts.RequestMultiplePermissions(),
    ) { app.imports.start() }
    return tap@{
        val sdk = Build.VERSION.SDK_INT
        val ledger = PermissionLedger.of(prefs.permissionsAsked)
        // A permission counts as granted only when every manifest name it maps to on this SDK is
        // granted; an empty list passes.
        val statuses = AppPermission.entries.associateWith { perm ->
            val ok = perm.manifest(sdk).all {
                ContextCompat.checkSelfPermission(app, it) ==
                    PackageManager.PERMISSION_GRANTED
            }
            PermissionStatus.of(ok, ledger.everAsked(perm, sdk))
        }
        val ask = PermissionMoment.FirstImport.toAsk(
            statuses = statuses, asked = ledger.asked, sdk = sdk,
        )
        val manifest = PermissionMoment.FirstImport.manifest(ask, sdk)
        if (manifest.isEmpty()) {
            app.imports.start()
        } else {
            // Recording the request before launching means the ledger counts these permissions as
            // asked on the next tap, even if the dialog is dismissed.
            prefs.permissionsAsked += ask.map { it.raw }
            launcher.launch(manifest.toTypedArray())
        }
    }
}
