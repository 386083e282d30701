package com.pritezo.wearkit.apis.ability.base

import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Observable

/** Finding the device from the phone, and the phone from the device. */
interface WKFinderAbility {
    fun findWatch(): Completable

    fun stopFindWatch(): Completable

    fun foundPhone(): Completable

    /** 1 the device is ringing, 2 it stopped, 3 it looks for the phone; 0 unknown. */
    fun observeFinderMessage(): Observable<Int>
}
