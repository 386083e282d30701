package com.pritezo.wearkit.base.rx

import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.Single
import io.reactivex.rxjava3.disposables.Disposable
import io.reactivex.rxjava3.subjects.UnicastSubject
import java.util.concurrent.TimeUnit

/**
 * 先订阅此源，再执行 [action]，[action] 完成后输出此源的结果。
 * 此源在 [action] 执行期间发出的数据会被缓存，不会丢失。
 * 结束时会通过 [Disposable.dispose] 取消对此源的订阅。
 *
 * @param action 订阅此源后执行的操作
 * @param timeoutMilliseconds first data received timeout milliseconds, counted after [action] completes.
 * [LISTEN_THEN_NO_TIMEOUT] means no timeout.
 *
 * @see Completable.listenThen
 * @see Observable.listenThen
 * @see Single.listenThen
 */
fun <T : Any> Single<T>.listenThen(
    action: Completable,
    timeoutMilliseconds: Long = LISTEN_THEN_NO_TIMEOUT,
): Single<T> = Single.defer {
    // replay 缓存源发出的数据，action 完成前收到的数据也不会丢失
    val replayed = this.toObservable().replay(1)
    // Connecting here subscribes to the source before action runs, so an item emitted during
    // action is kept, but replay(1) keeps only the latest one.
    val connection = replayed.connect()
    val wait = if (timeoutMilliseconds >= 0) {
        replayed.firstOrError().timeout(timeoutMilliseconds, TimeUnit.MILLISECONDS)
    } else {
        replayed.firstOrError()
    }
    // doFinally disposes the connection on success, error, timeout or downstream dispose, which
    // always cancels the source subscription.
    action.andThen(wait).doFinally { connection.dispose() }
}

/**
 * @see listenThen
 * @param timeoutMilliseconds first complete message timeout milliseconds.
 */
fun Completable.listenThen(
    action: Completable,
    timeoutMilliseconds: Long = LISTEN_THEN_NO_TIMEOUT,
): Completable = Completable.defer {
    // 上游只发完成或错误，replay 后仍能在 action 完成后收到
    val replayed = this.toObservable<Any>().replay(1)
    // The source emits only a terminal event, which replay keeps for the subscriber that arrives
    // after action.
    val connection = replayed.connect()
    val wait = if (timeoutMilliseconds >= 0) {
        replayed.ignoreElements().timeout(timeoutMilliseconds, TimeUnit.MILLISECONDS)
    } else {
        replayed.ignoreElements()
    }
    action.andThen(wait).doFinally { connection.dispose() }
}

/**
 * @see listenThen
 * @param timeoutMilliseconds first data received timeout milliseconds.
 * @param intervalTimeoutMilliseconds receive other data interval timeout milliseconds.
 */
fun <T : Any> Observable<T>.listenThen(
    action: Completable,
    timeoutMilliseconds: Long = LISTEN_THEN_NO_TIMEOUT,
    intervalTimeoutMilliseconds: Long = LISTEN_THEN_NO_TIMEOUT,
): Observable<T> = Observable.defer {
    // 用 UnicastSubject 缓存所有数据，直到 action 完成后被订阅
    val buffer = UnicastSubject.create<T>()
    // The source is subscribed eagerly and every item is buffered, without limit, until wait is
    // subscribed once action completes.
    val disposable = this.subscribe({ buffer.onNext(it) }, { buffer.onError(it) }, { buffer.onComplete() })
    val wait: Observable<T> = if (timeoutMilliseconds >= 0 || intervalTimeoutMilliseconds >= 0) {
        // 超时计时在订阅 buffer 时才开始
        val firstItemIndicator: Observable<Long> = if (timeoutMilliseconds >= 0) {
            Observable.timer(timeoutMilliseconds, TimeUnit.MILLISECONDS)
        } else {
            Observable.never()
        }
        val itemIndicator: Observable<Long> = if (intervalTimeoutMilliseconds >= 0) {
            Observable.timer(intervalTimeoutMilliseconds, TimeUnit.MILLISECONDS)
        } else {
            Observable.never()
        }
        // The first timer starts when buffer is subscribed, after action; each item then restarts
        // the interval timer. With only an interval set, the first item may take any time.
        buffer.timeout(firstItemIndicator) { itemIndicator }
    } else {
        buffer
    }
    action.andThen(wait).doFinally { disposable.dispose() }
}

/**
 * Any negative value disables the timeout check.
 */
const val LISTEN_THEN_NO_TIMEOUT: Long = -1
