/*
 * Wraps a Completable, Single or Observable source so that its values and completion pass straight
 * through while its error first goes through a mapper. Each wrapper subscribes the source anew for
 * every subscriber. The only thing the wrappers share is the private map helper, which turns a
 * throwing mapper into a CompositeException of both errors, so the subscriber still gets exactly
 * one onError.
 */
package com.pritezo.wearkit.base.rx

import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.CompletableObserver
import io.reactivex.rxjava3.core.CompletableSource
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.ObservableSource
import io.reactivex.rxjava3.core.Observer
import io.reactivex.rxjava3.core.Single
import io.reactivex.rxjava3.core.SingleObserver
import io.reactivex.rxjava3.core.SingleSource
import io.reactivex.rxjava3.disposables.Disposable
import io.reactivex.rxjava3.exceptions.CompositeException
import io.reactivex.rxjava3.exceptions.Exceptions
import io.reactivex.rxjava3.functions.Function

/** Replaces the error of a source with [mapper]'s result; a failing mapper gives both errors. */
private fun map(mapper: Function<in Throwable, out Throwable>, error: Throwable): Throwable = try {
    mapper.apply(error)
} catch (e: Throwable) {
    // Fatal errors such as VirtualMachineError are rethrown rather than wrapped.
    Exceptions.throwIfFatal(e)
    CompositeException(error, e)
}

/**
 * For example, a mapper that turns TimeoutException into IOException makes a timed-out source fail
 * with that IOException instead.
 */
class CompletableErrorMapper(
    private val source: CompletableSource,
    private val mapper: Function<in Throwable, out Throwable>,
) : Completable() {
    override fun subscribeActual(observer: CompletableObserver) {
        source.subscribe(object : CompletableObserver {
            // The source's disposable is handed on unchanged, so disposing downstream disposes the
            // source.
            override fun onSubscribe(d: Disposable) = observer.onSubscribe(d)
            override fun onComplete() = observer.onComplete()
            // Only the error path differs from a plain pass-through, and the same holds in the
            // Single and Observable wrappers.
            override fun onError(e: Throwable) = observer.onError(map(mapper, e))
        })
    }
}

class SingleErrorMapper<T : Any>(
    private val source: SingleSource<T>,
    private val mapper: Function<in Throwable, out Throwable>,
) : Single<T>() {
    override fun subscribeActual(observer: SingleObserver<in T>) {
        source.subscribe(object : SingleObserver<T> {
            override fun onSubscribe(d: Disposable) = observer.onSubscribe(d)
            override fun onSuccess(t: T) = observer.onSuccess(t)
            override fun onError(e: Throwable) = observer.onError(map(mapper, e))
        })
    }
}

class ObservableErrorMapper<T : Any>(
    private val source: ObservableSource<T>,
    private val mapper: Function<in Throwable, out Throwable>,
) : Observable<T>() {
    override fun subscribeActual(observer: Observer<in T>) {
        source.subscribe(object : Observer<T> {
            override fun onSubscribe(d: Disposable) = observer.onSubscribe(d)
            override fun onNext(t: T) = observer.onNext(t)
            override fun onComplete() = observer.onComplete()
            override fun onError(e: Throwable) = observer.onError(map(mapper, e))
        })
    }
}
