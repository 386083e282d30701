/*
 * Bridges one device clear-media request to an RxJava Single: an Int reply from the manager
 * succeeds the emitter, and any other reply or a timeout ends it with an error.
 */
package com.pritezo.aibuds.earphone

import com.galvozo.devicemanager.DeviceCommManager
import com.galvozo.devicemanager.cmd.Request
import com.pritezo.wearkit.apis.exception.WKOperationException
import io.reactivex.rxjava3.core.SingleEmitter
import java.util.concurrent.TimeoutException
import timber.log.Timber

internal class ClearMediaFileCallback(
    private val emitter: SingleEmitter<Int>
) : DeviceCommManager.RequestCallback {

    override fun onComplete(request: Request, result: Any?) {
        Timber.tag("AbMate#Manager").i("clearMediaFileInternal result:$result")
        // Only an Int counts as success; null or any other type is wrapped in a
        // WKOperationException whose cause message carries the raw reply.
        if (result is Int) {
            emitter.onSuccess(result)
        } else {
            emitter.tryOnError(
                WKOperationException(
                    cause = IllegalStateException("clearMediaFile result:$result")
                )
            )
        }
    }

    override fun onTimeout(request: Request) {
        Timber.tag("AbMate#Manager").w("clearMediaFile timeout")
        // tryOnError drops the error if the Single has already finished or been disposed.
        emitter.tryOnError(TimeoutException())
    }
}
