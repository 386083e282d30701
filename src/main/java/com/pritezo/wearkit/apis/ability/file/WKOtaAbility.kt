package com.pritezo.wearkit.apis.ability.file

import io.reactivex.rxjava3.core.Observable
import java.io.File

interface WKOtaAbility {
    /** Updates the device with [file]; emits progress 0..100 and completes when it is installed. */
    fun ota(file: File): Observable<Int>
}
