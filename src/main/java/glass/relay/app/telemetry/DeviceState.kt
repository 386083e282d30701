/*
 * Collects a snapshot of device conditions: app standby bucket, doze and battery saver, thermal
 * status, free memory and disk, notification and Bluetooth state, granted permissions and whether
 * the capture service runs. DeviceStateWords turns that snapshot into event fields, once at launch
 * and again while active with a network word. The object also holds shared mutable thermal state:
 * listenThermal registers one thermal listener that records changes of the thermal word, and
 * stopThermal removes it. Trim records memory-pressure callbacks as mem.warning events.
 */
package glass.relay.app.telemetry

import android.Manifest
import android.app.ActivityManager
import android.app.usage.UsageStatsManager
import android.bluetooth.BluetoothManager
import android.content.ComponentCallbacks2
import android.content.Context
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.os.Build
import android.os.PowerManager
import android.os.StatFs
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import glass.relay.bridge.RelayCaptureService
import glass.relay.bridge.diagnostics.AppEventKind
import glass.relay.bridge.diagnostics.AppEventValue
import glass.relay.bridge.diagnostics.DeviceStateWords
import java.util.concurrent.Executor

object DeviceState {

    fun snapshot(context: Context, net: String? = null): DeviceStateWords.Snapshot {
        val power = context.getSystemService(PowerManager::class.java)
        val bt = context.getSystemService(BluetoothManager::class.java)
        // getMemoryInfo fills the object in place; if the service is missing or throws, availMem
        // keeps whatever the unfilled MemoryInfo holds.
        val mem = ActivityManager.MemoryInfo().also { info ->
            runCatching { context.getSystemService(ActivityManager::class.java)?.getMemoryInfo(info) }
        }
        // Failed probes fall back to null, false, 0 for disk and true for notifications. Below API
        // 31, bluetoothPermitted is true without any check.
        return DeviceStateWords.Snapshot(
            // each probe is guarded, so a throwing service only drops or defaults its own field
            standbyBucket = if (Build.VERSION.SDK_INT >= 28) {
                runCatching {
                    context.getSystemService(UsageStatsManager::class.java)?.appStandbyBucket
                }.getOrNull()
            } else null, // bucket is API 28+; below that the word is simply omitted
            dozing = runCatching { power?.isDeviceIdleMode == true }.getOrDefault(false),
            batterySaver = runCatching { power?.isPowerSaveMode == true }.getOrDefault(false),
            thermalStatus = if (Build.VERSION.SDK_INT >= 29) {
                runCatching { power?.currentThermalStatus }.getOrNull()
            } else null, // THERMAL_STATUS is API 29+
            freeMemoryBytes = mem.availMem,
            freeDiskBytes = runCatching { StatFs(context.filesDir.path).availableBytes }.getOrDefault(0L),
            notificationsEnabled = runCatching { NotificationManagerCompat.from(context).areNotificationsEnabled() }.getOrDefault(true),
            bluetoothState = runCatching { bt?.adapter?.state }.getOrNull(),
            bluetoothSupported = bt?.adapter != null,
            bluetoothPermitted = Build.VERSION.SDK_INT < 31 || granted(context, Manifest.permission.BLUETOOTH_CONNECT),
            nearbyGranted = nearby(context),
            micGranted = granted(context, Manifest.permission.RECORD_AUDIO),
            captureInForeground = RelayCaptureService.isRunning(),
            net = net,
        )
    }

    /**
     * On API 31+ both BLUETOOTH_SCAN and BLUETOOTH_CONNECT must be granted; below that, fine
     * location stands in for nearby access.
     */
    fun nearby(context: Context): Boolean =
        if (Build.VERSION.SDK_INT >= 31) granted(context, Manifest.permission.BLUETOOTH_SCAN) &&
            granted(context, Manifest.permission.BLUETOOTH_CONNECT)
        else granted(context, Manifest.permission.ACCESS_FINE_LOCATION)

    private fun granted(context: Context, permission: String): Boolean =
        ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED

    fun launchFields(context: Context): Map<String, AppEventValue> {
        val s = snapshot(context)
        // The range excludes 0, which is also the fallback when StatFs throws, so a failed disk
        // probe never reports disk.low; for example, 1610612736 bytes (1.5 GiB) is recorded and
        // exactly 2 GiB is not.
        if (s.freeDiskBytes in 1 until 2L * 1024 * 1024 * 1024)
            Telemetry.events.record(AppEventKind.Perf,
                fields = mapOf("value" to AppEventValue.Whole(DeviceStateWords.diskFreeGb(s.freeDiskBytes))), name = "disk.low")
        return DeviceStateWords.launchFields(s)
    }

    fun activeFields(context: Context, net: String?): Map<String, AppEventValue> =
        DeviceStateWords.activeFields(snapshot(context, net))

    private var lastThermal: String? = null
    private var thermalListener: PowerManager.OnThermalStatusChangedListener? = null

    fun listenThermal(context: Context, executor: Executor) {
        // A non-null thermalListener means a listener is already registered, so repeated calls
        // never add a second one.
        if (Build.VERSION.SDK_INT < 29 || thermalListener != null) return
        val power = context.getSystemService(PowerManager::class.java) ?: return
        val listener = PowerManager.OnThermalStatusChangedListener { status ->
            val word = DeviceStateWords.thermal(status)
            // The callback runs on the caller's executor, so the read and swap of lastThermal are
            // locked on DeviceState; lastThermal starts null, so the first status delivered counts
            // as a change.
            val changed = synchronized(this) {
                val was = lastThermal; lastThermal = word; was != word
            }
            // only a change of the thermal word is recorded
            if (changed) Telemetry.events.record(
                AppEventKind.Perf,
                fields = mapOf("value" to AppEventValue.Id(word)), name = "thermal")
        }
        // the listener is kept only if registration succeeded
        if (runCatching { power.addThermalStatusListener(executor, listener) }.isSuccess)
            thermalListener = listener
    }

    fun stopThermal(context: Context) {
        val listener = thermalListener ?: return
        // The field is cleared before removal, and a failing removal is ignored. lastThermal is
        // not reset, so after listening again a repeat of the last word is not recorded.
        thermalListener = null
        runCatching { context.getSystemService(PowerManager::class.java)?.removeThermalStatusListener(listener) }
    }

    /**
     * Records memory pressure as `mem.warning` events.
     */
    class Trim : ComponentCallbacks2 {
        override fun onTrimMemory(level: Int) {
            // TRIM_MEMORY_RUNNING_MODERATE is 5 and TRIM_MEMORY_UI_HIDDEN is 20. Level 15 or 40 is
            // recorded, while 20 (the UI going to the background) and levels below 5 are skipped.
            if (level >= ComponentCallbacks2.TRIM_MEMORY_RUNNING_MODERATE
                && level != ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN)
                Telemetry.events.record(
                    AppEventKind.Perf,
                    fields = mapOf("value" to AppEventValue.Whole(level.toLong())), name = "mem.warning")
        }

        // 80 is TRIM_MEMORY_COMPLETE
        @Deprecated("Deprecated in Java")
        override fun onLowMemory() {
            Telemetry.events.record(
                AppEventKind.Perf,
                fields = mapOf("value" to AppEventValue.Whole(80)), name = "mem.warning")
        }

        /**
         * Configuration changes carry no memory signal and are ignored.
         */
        override fun onConfigurationChanged(newConfig: Configuration) = Unit
    }
}
