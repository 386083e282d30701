package com.pritezo.wearkit.apis.model.gps

import android.net.Uri

/**
 * Description information of downloaded ephemeris files
 * @param currentTimeMillis The current time
 * @param epoTimeMillis The time the satellite ephemeris belongs to
 * @param uris ephemeris files uris
 * @param types The satellite system corresponding to ephemeris files
 */
data class WKEpoFileInfo @JvmOverloads constructor(
    val currentTimeMillis: Long,
    val epoTimeMillis: Long?,
    val uris: List<Uri>,
    val types: List<WKEpoType>? = null,
)
