package com.pritezo.wearkit.base.ota

import io.reactivex.rxjava3.core.Observable

/** The link an [OtaSender] talks over. */
interface OtaIoAdapter {
    /** True while the link is up. */
    fun getState(): Boolean

    fun observeState(): Observable<Boolean>

    /** Every packet the device sends back. */
    fun receivePacket(): Observable<ByteArray>

    /** Sends one packet, blocking until it is written. */
    fun sendPacket(bytes: ByteArray)
}
