/*
 * Maps a request's reply onto an RxJava Completable, which completes only on a Boolean true reply
 * and errors otherwise.
 */
package com.pritezo.aibuds.earphone

import com.galvozo.devicemanager.DeviceCommManager
import com.galvozo.devicemanager.cmd.Request
import com.pritezo.wearkit.apis.exception.WKOperationException
import io.reactivex.rxjava3.core.CompletableEmitter
import java.util.concurrent.TimeoutException

internal class FinderRequestCallback(private val emitter: CompletableEmitter) :
    DeviceCommManager.RequestCallback {

    override fun onComplete(request: Request, result: Any?) {
        // False, null or any non-Boolean reply becomes a WKOperationException with no cause
        // attached.
        if (result is Boolean && result) {
            emitter.onComplete()
        } else {
            emitter.tryOnError(WKOperationException())
        }
    }

    override fun onTimeout(request: Request) {
        // tryOnError drops the error if the Completable has already terminated or been disposed.
        emitter.tryOnError(TimeoutException())
    }
}
