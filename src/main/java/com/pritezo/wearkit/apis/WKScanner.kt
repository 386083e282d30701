/*
 * Declares device discovery: QR text becomes a WKQrCodeResult or null, and a timed scan for one
 * WKDeviceType emits WKScanResult items.
 */
package com.pritezo.wearkit.apis

import androidx.annotation.Keep
import com.pritezo.wearkit.apis.model.core.WKDeviceType
import com.pritezo.wearkit.apis.model.core.WKQrCodeResult
import com.pritezo.wearkit.apis.model.core.WKScanResult
import io.reactivex.rxjava3.core.Observable

/**
 * scan defaults to checkLocationService true and acceptEmptyName false.
 */
interface WKScanner {

    @Keep
    fun qrcode(content: String): WKQrCodeResult?

    @Keep
    fun scan(type: WKDeviceType,
             durationSeconds: Int,
             checkLocationService: Boolean = true,
             acceptEmptyName: Boolean = false
    ): Observable<WKScanResult>

}
