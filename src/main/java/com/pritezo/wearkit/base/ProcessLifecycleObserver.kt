package com.pritezo.wearkit.base

import io.reactivex.rxjava3.core.Observable

/** Whether the app is in front, for work the SDK does only then (see AutoReconnectMode.FOREGROUND). */
interface ProcessLifecycleObserver {
    val isForeground: Boolean

    /** The current posture first, then each change. */
    fun observeForeground(): Observable<Boolean>
}
