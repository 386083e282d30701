package glass.relay.app.day

import android.bluetooth.BluetoothDevice
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build

import glass.relay.app.RelayApplication
import glass.relay.app.RelayPrefs
import glass.relay.app.telemetry.Diag
import glass.relay.bridge.CaptureBus
import glass.relay.bridge.CapturePreferences
import glass.relay.bridge.RelayCaptureService
import glass.relay.bridge.day.GlassesRelaunch

/**
 * Wakes day recording when a Bluetooth device connects and it is the paired
 * glasses. What to do is decided by [GlassesRelaunch]; this is the Android
 * plumbing around it.
 */
class GlassesReconnectReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != BluetoothDevice.ACTION_ACL_CONNECTED) return

        // The typed getParcelableExtra exists only from API 33. Older releases use the deprecated
        // form.
        val arrived = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE, BluetoothDevice::class.java)
        } else {
            @Suppress("DEPRECATION")
            intent.getParcelableExtra<BluetoothDevice>(BluetoothDevice.EXTRA_DEVICE)
        }
        // Reading the name may be refused; that counts as no name.
        val arrivedName = runCatching { arrived?.name }.getOrNull()

        val prefs = RelayPrefs(context)
        val pairedAs = prefs.glassesName
        // Matched by name alone, ignoring case. With no paired name, or no readable name, it is
        // never our glasses.
        val isOurGlasses = pairedAs != null && arrivedName != null &&
            arrivedName.equals(pairedAs, ignoreCase = true)
        val plan = GlassesRelaunch.plan(
            GlassesRelaunch.Facts(
                isOurGlasses,
                CapturePreferences(context).captureEnabled,
                prefs.consentGiven,
                CaptureBus.live.value,
                RelayCaptureService.blockingPermissions(context),
            ),
        )
        // With nothing to do, return before logging, so other devices connecting leave no trace.
        if (!plan.startService && !plan.reconnect && !plan.sendQueue) return

        Diag.i(TAG, "$TAG: ${arrivedName ?: "a device"} connected — ${plan.reason}")

        // Checked after the log line, so the decision is logged even when there is no
        // RelayApplication.
        val app = context.applicationContext as? RelayApplication ?: return

        if (plan.startService) {
            // Android may refuse to start a foreground service from the
            // background; log why instead of going quiet.
            runCatching { RelayCaptureService.start(context) }
                .onFailure {
                    Diag.w(TAG, "$TAG: Android refused to start Record my day from the background — ${it.message}")
                }
        }

        if (plan.reconnect) {
            // A failure to reconnect is ignored.
            runCatching { app.glasses.start() }
        }
        // This does not depend on the steps above. A refused start or a failed reconnect does not
        // stop it.
        if (plan.sendQueue) app.dayRecording.sendWhenLinked()
    }

    private companion object {
        const val TAG = "RelayRelaunch"
    }
}
