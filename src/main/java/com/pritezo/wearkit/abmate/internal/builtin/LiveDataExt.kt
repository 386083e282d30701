/*
 * Turns a LiveData into an RxJava Observable by attaching an observer with observeForever on the
 * main thread and removing it on disposal; null values are dropped.
 */
package com.pritezo.wearkit.abmate.internal.builtin

import android.os.Handler
import android.os.Looper
import androidx.lifecycle.LiveData
import androidx.lifecycle.Observer
import io.reactivex.rxjava3.core.Observable

internal fun <T : Any> LiveData<T>.toObservable(): Observable<T> {
    return Observable.create { emitter ->
        val handler = Handler(Looper.getMainLooper())
        val observer = Observer<T> { t ->
            if (!emitter.isDisposed && t != null) {
                emitter.onNext(t)
            }
        }
        // observeForever must be called on the main thread, so a call from another thread is
        // posted to the main looper; the disposed check skips attaching if disposal came first.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            if (!emitter.isDisposed) {
                observeForever(observer)
            }
        } else {
            handler.post {
                if (!emitter.isDisposed) {
                    observeForever(observer)
                }
            }
        }
        // Removal is kept on the main thread in the same way.
        emitter.setCancellable {
            if (Looper.myLooper() == Looper.getMainLooper()) {
                removeObserver(observer)
            } else {
                handler.post { removeObserver(observer) }
            }
        }
    }
}
