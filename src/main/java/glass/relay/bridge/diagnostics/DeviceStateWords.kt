package glass.relay.bridge.diagnostics

import android.app.usage.UsageStatsManager
import android.bluetooth.BluetoothAdapter
import android.os.PowerManager
import kotlin.math.max

/**
 * The vocabularies that fill the device-state tuple — pure, total, no Android type.
 *
 * Every raw system value collapses to one of the few fixed words here, so no raw device string
 * reaches the recorded fields un-mapped.
 */
object DeviceStateWords {
    /** Two GiB of free disk. */
    const val DISK_LOW_BYTES: Long = 2_147_483_648L

    /** App Standby bucket → word. `null`/unknown is `unknown`. */
    fun standby(bucket: Int?): String = when (bucket) {
        UsageStatsManager.STANDBY_BUCKET_ACTIVE -> "active"
        UsageStatsManager.STANDBY_BUCKET_WORKING_SET -> "working_set"
        UsageStatsManager.STANDBY_BUCKET_FREQUENT -> "frequent"
        UsageStatsManager.STANDBY_BUCKET_RARE -> "rare"
        UsageStatsManager.STANDBY_BUCKET_RESTRICTED -> "restricted"
        else -> "unknown"
    }

    /** Thermal status → word; `null` reads as `nominal`, anything above severe as `critical`. */
    fun thermal(status: Int?): String = when (status) {
        // A null status maps the same as NONE; every value not listed here, including those past
        // SEVERE, falls to "critical".
        null, PowerManager.THERMAL_STATUS_NONE -> "nominal"
        PowerManager.THERMAL_STATUS_LIGHT, PowerManager.THERMAL_STATUS_MODERATE -> "fair"
        PowerManager.THERMAL_STATUS_SEVERE -> "serious"
        else -> "critical"
    }

    /** Available memory in MiB, rounded DOWN to a 50 MiB bucket. */
    fun memFreeMb(bytes: Long): Long {
        // Negative byte counts clamp to zero before converting to MiB.
        val mb = max(0L, bytes) / 1_048_576L
        val bucket = 50L
        // Truncating division: 123,456,789 bytes is 117 MiB and reports 100, while exactly 150 MiB
        // reports 150.
        return (mb / bucket) * bucket
    }

    /** Whole gigabytes free — coarse, not the byte count. */
    fun diskFreeGb(bytes: Long): Long = max(0L, bytes) / 1_073_741_824L

    /** Bluetooth adapter state → word. `unsupported`/`unauthorized` are their own words, not `unknown`. */
    fun bluetooth(s: Snapshot): String = when {
        // Order matters: support is checked before permission, and both before state. A missing
        // adapter never reads as "unauthorized", and state is only consulted when permitted.
        !s.bluetoothSupported -> "unsupported"
        !s.bluetoothPermitted -> "unauthorized"
        s.bluetoothState == BluetoothAdapter.STATE_ON -> "on"
        s.bluetoothState == BluetoothAdapter.STATE_OFF -> "off"
        // Both transitional states share one word; a null or unlisted state falls through to
        // "unknown".
        s.bluetoothState == BluetoothAdapter.STATE_TURNING_ON ||
            s.bluetoothState == BluetoothAdapter.STATE_TURNING_OFF -> "resetting"
        else -> "unknown"
    }

    /** The launch-time fields — a small, stable set. */
    fun launchFields(s: Snapshot): Map<String, AppEventValue> =
        mapOf(
            "notif" to AppEventValue.Id(if (s.notificationsEnabled) "authorized" else "denied"),
            "bt" to AppEventValue.Id(bluetooth(s)),
            "mic" to AppEventValue.Id(if (s.micGranted) "granted" else "denied"),
            "nearby" to AppEventValue.Id(if (s.nearbyGranted) "granted" else "denied"),
            "disk_free_gb" to AppEventValue.Whole(diskFreeGb(s.freeDiskBytes)),
        )

    /** The active tuple, as fields to add to an event. */
    fun activeFields(s: Snapshot): Map<String, AppEventValue> {
        // Mutable so the optional "net" key can be added after the fixed keys.
        val out = mutableMapOf<String, AppEventValue>(
            "thermal" to AppEventValue.Id(thermal(s.thermalStatus)),
            // `lowpower` and `battery_saver` both carry the battery-saver flag.
            "lowpower" to AppEventValue.Flag(s.batterySaver),
            "battery_saver" to AppEventValue.Flag(s.batterySaver),
            "mem_free_mb" to AppEventValue.Whole(memFreeMb(s.freeMemoryBytes)),
            "standby" to AppEventValue.Id(standby(s.standbyBucket)),
            "doze" to AppEventValue.Flag(s.dozing),
            "fgs" to AppEventValue.Flag(s.captureInForeground),
        )
        // `net` only when it is present and a valid identifier; otherwise the key is left out.
        s.net?.takeIf { AppEventRules.isIdentifier(it) }?.let { out["net"] = AppEventValue.Id(it) }
        return out
    }

    /** The raw device values the words are made from. */
    data class Snapshot(
        val standbyBucket: Int? = null,
        val dozing: Boolean = false,
        val batterySaver: Boolean = false,
        val thermalStatus: Int? = null,
        val freeMemoryBytes: Long = 0L,
        val freeDiskBytes: Long = 0L,
        val notificationsEnabled: Boolean = true,
        val bluetoothState: Int? = null,
        val bluetoothSupported: Boolean = true,
        val bluetoothPermitted: Boolean = true,
        val nearbyGranted: Boolean = true,
        val micGranted: Boolean = false,
        val net: String? = null,
        val captureInForeground: Boolean = false,
    )
}
