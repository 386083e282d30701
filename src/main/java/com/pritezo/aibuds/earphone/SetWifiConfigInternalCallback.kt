/*
 * Settles an RxJava Completable from the reply to a Wi-Fi configuration request. Only an Int reply
 * equal to 0 completes it. Any other value, and null, fails it with a WKOperationException that
 * holds the raw value, and a timeout fails it with TimeoutException.
 */
package com.pritezo.aibuds.earphone

import com.galvozo.devicemanager.DeviceCommManager
import com.galvozo.devicemanager.cmd.Request
import com.pritezo.wearkit.apis.exception.WKOperationException
import io.reactivex.rxjava3.core.CompletableEmitter
import java.util.concurrent.TimeoutException
import timber.log.Timber

class SetWifiConfigInternalCallback(
    private val emitter: CompletableEmitter,
) : DeviceCommManager.RequestCallback {
    override fun onComplete(request: Request, result: Any?) {
        Timber.tag("AbMate#Manager").i("setWifiConfig result:$result")
        if (result is Int && result == 0) {
            emitter.onComplete()
        } else {
            // tryOnError drops the error, rather than sending it to RxJava's global error handler,
            // when the subscriber has already disposed or the stream has already ended.
            emitter.tryOnError(
                WKOperationException(
                    cause = IllegalStateException("setWifiConfig result:$result")
                )
            )
        }
    }

    override fun onTimeout(request: Request) {
        Timber.tag("AbMate#Manager").w("setWifiConfig timeout")
        emitter.tryOnError(TimeoutException())
    }

}
