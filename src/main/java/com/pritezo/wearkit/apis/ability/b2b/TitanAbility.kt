/*
 * Declares the Titan QR code calls: setQrCode sends a FixedHashMap of string keys and values,
 * requestQrCode returns the same map type, and Compat.isSupportQrCode reports support.
 */
package com.pritezo.wearkit.apis.ability.b2b

import androidx.annotation.Keep
import com.pritezo.wearkit.base.utils.FixedHashMap
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Single

interface TitanAbility {

    @Keep
    fun setQrCode(map: FixedHashMap<String, String>): Completable

    /**
     * Fetch next qrcode
     */
    @Keep
    fun requestQrCode(): Single<FixedHashMap<String, String>>

    @get:Keep
    val compat: Compat

    @Keep
    interface Compat {
        /**
         * Whether to support qrCode
         */
        @get:Keep
        val isSupportQrCode: Boolean
    }
}
