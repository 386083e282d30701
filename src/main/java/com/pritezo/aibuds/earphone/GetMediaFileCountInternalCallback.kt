/*
 * Adapts a media file count query to an RxJava Single: an Int reply becomes the emitted count, and
 * a non-Int reply or a timeout errors the emitter.
 */
package com.pritezo.aibuds.earphone

import com.galvozo.devicemanager.DeviceCommManager
import com.galvozo.devicemanager.cmd.Request
import com.pritezo.wearkit.apis.exception.WKOperationException
import io.reactivex.rxjava3.core.SingleEmitter
import java.util.concurrent.TimeoutException
import timber.log.Timber

internal class GetMediaFileCountInternalCallback(private val emitter: SingleEmitter<Int>) :
    DeviceCommManager.RequestCallback {

    override fun onComplete(request: Request, result: Any?) {
        Timber.tag("AbMate#Manager").i("getMediaFileCount result:$result")
        // A count of 0 succeeds like any other Int; null or another type is wrapped in a
        // WKOperationException whose cause message carries the raw reply.
        if (result is Int) {
            emitter.onSuccess(result)
        } else {
            emitter.tryOnError(
                WKOperationException(
                    cause = IllegalStateException("getMediaFileCount result:$result")
                )
            )
        }
    }

    override fun onTimeout(request: Request) {
        Timber.tag("AbMate#Manager").w("getMediaFileCount timeout")
        // tryOnError drops the TimeoutException if the Single has already finished or been
        // disposed.
        emitter.tryOnError(TimeoutException())
    }
}
