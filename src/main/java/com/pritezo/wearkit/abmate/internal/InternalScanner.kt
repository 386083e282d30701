/*
 * Adapts a shared BaseScanner to the WKScanner interface for AB_MATE devices. It only passes
 * advertisements whose company id is in a fixed set and converts each hit into a WKScanResult. QR
 * code parsing is not supported and always yields null.
 */
package com.pritezo.wearkit.abmate.internal

import com.polidea.rxandroidble3.RxBleClient
import com.pritezo.wearkit.apis.WKScanner
import com.pritezo.wearkit.apis.model.core.WKDeviceType
import com.pritezo.wearkit.apis.model.core.WKQrCodeResult
import com.pritezo.wearkit.apis.model.core.WKScanResult
import com.pritezo.wearkit.base.BluetoothHelper
import com.pritezo.wearkit.base.ProcessLifecycleObserver
import com.pritezo.wearkit.base.scanner.BaseScanner
import io.reactivex.rxjava3.core.Observable

internal class InternalScanner(
    rxBleClient: RxBleClient,
    processLifecycleObserver: ProcessLifecycleObserver,
    bluetoothHelper: BluetoothHelper,
) : WKScanner {

    private val delegate: BaseScanner = BaseScanner.Builder(
        rxBleClient = rxBleClient,
        processLifecycleObserver = processLifecycleObserver,
        bluetoothHelper = bluetoothHelper
    )
        .setTagPrefix(InternalSDK.TagPrefix)
        .setBaseFilter(object : BaseScanner.BaseFilter {
            // Only devices advertising one of the known company ids are accepted
            override fun accept(address: String, name: String?, companyId: Int): Boolean {
                // An advertisement is accepted only when its company id equals one of these five
                // values, whatever its address or name.
                return companyId == 0x475a || companyId == 0x455A || companyId == 0x535A
                        || companyId == 0x4d5a || companyId == 0x485A
            }
        })
        .build()

    override fun scan(
        type: WKDeviceType,
        durationSeconds: Int,
        checkLocationService: Boolean,
        acceptEmptyName: Boolean
    ): Observable<WKScanResult> {
        // Any other device type throws immediately when scan is called, before an Observable is
        // returned, rather than as an error emitted through the stream.
        if (type != WKDeviceType.AB_MATE) {
            throw IllegalArgumentException("WKProtoTbKit not match $type")
        }
        // Duration, location-service check and empty-name handling are passed unchanged to the
        // delegate. Each result is then mapped field by field.
        return delegate.scan(durationSeconds, checkLocationService, acceptEmptyName)
            .map {
                WKScanResult(
                    bluetoothDevice = it.bleDevice.bluetoothDevice,
                    name = it.name,
                    rssi = it.rssi,
                    projectNum = it.projectNum,
                    subProjectNum = it.subProjectNum,
                )
            }
    }

    /**
     * Returns null for every content string.
     */
    override fun qrcode(content: String): WKQrCodeResult? {
        return null
    }
}
