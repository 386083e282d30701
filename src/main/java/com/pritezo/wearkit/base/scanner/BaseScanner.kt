/*
 * Runs a platform BLE scan wrapped in an Observable. scan checks the adapter, Bluetooth state and,
 * if asked, location services, then starts a scan whose callback turns each platform result into a
 * ScanResult through toResult. toResult drops unnamed devices unless allowed and then applies the
 * filter. The scan mode follows whether the process is in the foreground, a timer ends the stream
 * after the given duration, and disposal stops the platform scan.
 */
package com.pritezo.wearkit.base.scanner

import android.annotation.SuppressLint
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.location.LocationManager
import android.os.Build
import com.polidea.rxandroidble3.RxBleClient
import com.polidea.rxandroidble3.RxBleDevice
import com.polidea.rxandroidble3.exceptions.BleScanException
import com.pritezo.wearkit.base.BluetoothHelper
import com.pritezo.wearkit.base.ProcessLifecycleObserver
import io.reactivex.rxjava3.core.Observable
import java.util.concurrent.TimeUnit
import timber.log.Timber
import android.bluetooth.le.ScanResult as PlatformScanResult

/**
 * A BLE scan for a while, passing on the devices its [BaseFilter] accepts by address, name and the
 * company id of their manufacturer data.
 */
class BaseScanner private constructor(
    private val rxBleClient: RxBleClient,
    private val processLifecycleObserver: ProcessLifecycleObserver,
    private val bluetoothHelper: BluetoothHelper,
    private val tag: String,
    private val filter: BaseFilter?,
) {
    /**
     * Returning false drops the device. companyId is -1 when the advertisement carries no
     * manufacturer data.
     */
    fun interface BaseFilter {
        fun accept(address: String, name: String?, companyId: Int): Boolean
    }

    /** One advertisement heard; the project numbers are the first two bytes of its manufacturer data. */
    class ScanResult(
        val bleDevice: RxBleDevice,
        val name: String?,
        val rssi: Int,
        val companyId: Int,
        val projectNum: Int,
        val subProjectNum: Int,
    )

    /**
     * Without setters the tag is "Scanner" and no filter is applied.
     */
    class Builder(
        private val rxBleClient: RxBleClient,
        private val processLifecycleObserver: ProcessLifecycleObserver,
        private val bluetoothHelper: BluetoothHelper,
    ) {
        private var tagPrefix = ""
        private var filter: BaseFilter? = null

        fun setTagPrefix(prefix: String) = apply { tagPrefix = prefix }

        fun setBaseFilter(filter: BaseFilter) = apply { this.filter = filter }

        fun build() = BaseScanner(rxBleClient, processLifecycleObserver, bluetoothHelper, tagPrefix + "Scanner", filter)
    }

    /**
     * Scans for [durationSeconds] (0 or less: until disposed). Fails with [BleScanException] when
     * Bluetooth is off or missing, when [checkLocationService] asks for location services that are
     * off, or when the platform refuses the scan. Devices without a name pass only when
     * [acceptEmptyName].
     */
    @SuppressLint("MissingPermission")
    fun scan(durationSeconds: Int, checkLocationService: Boolean, acceptEmptyName: Boolean): Observable<ScanResult> {
        // Each subscription runs its own checks and starts its own platform scan.
        val scan = Observable.create<ScanResult> { emitter ->
            val adapter = bluetoothHelper.bluetoothAdapter
                ?: return@create emitter.onError(BleScanException(BleScanException.BLUETOOTH_NOT_AVAILABLE))
            if (!bluetoothHelper.isAdapterEnabled) {
                return@create emitter.onError(BleScanException(BleScanException.BLUETOOTH_DISABLED))
            }
            if (checkLocationService && !locationServicesOn()) {
                return@create emitter.onError(BleScanException(BleScanException.LOCATION_SERVICES_DISABLED))
            }
            // The LE scanner can be null while Bluetooth is turning off, and that fails as
            // BLUETOOTH_CANNOT_START.
            val scanner = adapter.bluetoothLeScanner
                ?: return@create emitter.onError(BleScanException(BleScanException.BLUETOOTH_CANNOT_START))
            val callback = object : ScanCallback() {
                override fun onScanResult(callbackType: Int, result: PlatformScanResult) {
                    // The isDisposed check keeps results from reaching a disposed emitter before
                    // stopScan takes effect.
                    toResult(result, acceptEmptyName)?.let { if (!emitter.isDisposed) emitter.onNext(it) }
                }

                override fun onBatchScanResults(results: MutableList<PlatformScanResult>) {
                    // Batched results go through the same conversion and filtering one by one.
                    results.forEach { onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, it) }
                }

                override fun onScanFailed(errorCode: Int) {
                    // Maps the platform failure code to the matching RxAndroidBle reason, so
                    // callers handle one exception type.
                    val reason = when (errorCode) {
                        SCAN_FAILED_ALREADY_STARTED -> BleScanException.SCAN_FAILED_ALREADY_STARTED
                        SCAN_FAILED_APPLICATION_REGISTRATION_FAILED -> BleScanException.SCAN_FAILED_APPLICATION_REGISTRATION_FAILED
                        SCAN_FAILED_INTERNAL_ERROR -> BleScanException.SCAN_FAILED_INTERNAL_ERROR
                        SCAN_FAILED_FEATURE_UNSUPPORTED -> BleScanException.SCAN_FAILED_FEATURE_UNSUPPORTED
                        else -> BleScanException.UNKNOWN_ERROR_CODE
                    }
                    // tryOnError avoids an undeliverable error if the stream is already disposed.
                    emitter.tryOnError(BleScanException(reason))
                }
            }
            // Foreground scans use the fastest, most power-hungry mode, and background scans use a
            // balanced one.
            val settings = ScanSettings.Builder()
                .setScanMode(if (processLifecycleObserver.isForeground) ScanSettings.SCAN_MODE_LOW_LATENCY else ScanSettings.SCAN_MODE_BALANCED)
                .build()
            // No platform filters are passed, so all filtering happens in toResult.
            scanner.startScan(null, settings, callback)
            Timber.tag(tag).i("scan started for %ds", durationSeconds)
            // Errors from stopScan, for example with the adapter already off, are ignored so
            // disposal cannot fail.
            emitter.setCancellable { runCatching { scanner.stopScan(callback) } }
        }
        // takeUntil completes the stream normally when the timer fires; for example, 10 ends the
        // scan 10 s after subscribing.
        return if (durationSeconds > 0) scan.takeUntil(Observable.timer(durationSeconds.toLong(), TimeUnit.SECONDS)) else scan
    }

    @SuppressLint("MissingPermission")
    private fun toResult(result: PlatformScanResult, acceptEmptyName: Boolean): ScanResult? {
        val record = result.scanRecord
        // The advertised name comes first, then the name the system has cached for the device. If
        // reading that cached name throws, the result is null.
        val name = record?.deviceName ?: runCatching { result.device.name }.getOrNull()
        if (name.isNullOrEmpty() && !acceptEmptyName) return null
        val vendor = record?.manufacturerSpecificData
        // Only the first manufacturer entry counts. An advertisement without one gives company id
        // -1 and project numbers 0.
        val companyId = if (vendor != null && vendor.size() > 0) vendor.keyAt(0) else -1
        val data = if (vendor != null && vendor.size() > 0) vendor.valueAt(0) else null
        if (filter != null && !filter.accept(result.device.address, name, companyId)) return null
        // For example, data bytes 0x12 0xA0 give projectNum 18 and subProjectNum 160, and a single
        // data byte leaves subProjectNum 0.
        return ScanResult(
            bleDevice = rxBleClient.getBleDevice(result.device.address),
            name = name,
            rssi = result.rssi,
            companyId = companyId,
            projectNum = data?.getOrNull(0)?.toInt()?.and(0xFF) ?: 0,
            subProjectNum = data?.getOrNull(1)?.toInt()?.and(0xFF) ?: 0,
        )
    }

    /** Below Android 12 a BLE scan finds nothing while location services are off. */
    private fun locationServicesOn(): Boolean {
        // From Android 12 onward the location check is skipped.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) return true
        // A missing LocationManager counts as on, so the scan is not blocked.
        val manager = bluetoothHelper.application.getSystemService(Context.LOCATION_SERVICE) as? LocationManager ?: return true
        // Before Android 9, having either the GPS or the network provider on counts as enabled.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) manager.isLocationEnabled
        else manager.isProviderEnabled(LocationManager.GPS_PROVIDER) || manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
    }
}
