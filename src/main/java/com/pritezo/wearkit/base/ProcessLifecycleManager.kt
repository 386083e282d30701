package com.pritezo.wearkit.base

import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.subjects.BehaviorSubject

/** A [ProcessLifecycleObserver] that the app moves by [setForeground]; it starts in the background. */
open class ProcessLifecycleManager : ProcessLifecycleObserver {
    private val foreground = BehaviorSubject.createDefault(false)

    override val isForeground: Boolean get() = foreground.value == true

    override fun observeForeground(): Observable<Boolean> = foreground.distinctUntilChanged()

    fun setForeground(isForeground: Boolean) {
        foreground.onNext(isForeground)
    }
}
