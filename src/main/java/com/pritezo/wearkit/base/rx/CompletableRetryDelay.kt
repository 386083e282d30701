package com.pritezo.wearkit.base.rx

import io.reactivex.rxjava3.core.Flowable
import io.reactivex.rxjava3.functions.Function
import org.reactivestreams.Publisher
import java.util.concurrent.TimeUnit

/**
 * For retryWhen: retries up to [maxRetries] times, [delayMillis] apart, while [shouldRetry] accepts
 * the error; the error that ends the retries is passed on.
 */
class CompletableRetryDelay @JvmOverloads constructor(
    private val maxRetries: Int,
    private val delayMillis: Long,
    private val shouldRetry: (Throwable) -> Boolean = { true },
) : Function<Flowable<Throwable>, Publisher<*>> {

    override fun apply(errors: Flowable<Throwable>): Publisher<*> {
        var retries = 0
        return errors.flatMap { error ->
            if (retries++ < maxRetries && shouldRetry(error)) {
                Flowable.timer(delayMillis, TimeUnit.MILLISECONDS)
            } else {
                Flowable.error<Long>(error)
            }
        }
    }
}
