/*
 * One position fix with its timestamp; snr defaults to 0, provider to null.
 */
package com.pritezo.wearkit.apis.model.gps

data class WKLocation @JvmOverloads constructor(
    val lat: Double,
    val lng: Double,
    val timestampMillis: Long,
    val snr: Int = 0,
    val provider: String? = null,
)
