/*
 * Completes the given RxJava Completable only when the turn-off-subsystem request answers with the
 * Int 0. Any other reply becomes a WKOperationException holding the value, and a timeout becomes a
 * TimeoutException.
 */
package com.pritezo.aibuds.earphone

import com.galvozo.devicemanager.DeviceCommManager
import com.galvozo.devicemanager.cmd.Request
import com.pritezo.wearkit.apis.exception.WKOperationException
import io.reactivex.rxjava3.core.CompletableEmitter
import java.util.concurrent.TimeoutException
import timber.log.Timber

/**
 * turnOffSubSystem
 */
class TurnOffSubSystemCallback(private val emitter: CompletableEmitter) : DeviceCommManager.RequestCallback {

    override fun onComplete(request: Request, result: Any?) {
        Timber.tag("AbMate#Manager").i("turnOffSubSystem result:${result}")
        // tryOnError drops an error that arrives after the subscriber disposes, instead of passing
        // it to the global RxJava error handler.
        if (result is Int && result == 0) {
            emitter.onComplete()
        } else {
            emitter.tryOnError(WKOperationException(cause = IllegalStateException("turnOffSubSystem result:${result}")))
        }
    }

    override fun onTimeout(request: Request) {
        Timber.tag("AbMate#Manager").w("turnOffSubSystem timeout")
        emitter.tryOnError(TimeoutException())
    }
}
