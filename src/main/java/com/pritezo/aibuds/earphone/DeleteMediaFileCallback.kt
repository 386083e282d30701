/*
 * Adapts a media file delete request to an RxJava Single: an Int reply succeeds, while a non-Int
 * reply or a timeout errors the emitter.
 */
package com.pritezo.aibuds.earphone

import com.galvozo.devicemanager.DeviceCommManager
import com.galvozo.devicemanager.cmd.Request
import com.pritezo.wearkit.apis.exception.WKOperationException
import io.reactivex.rxjava3.core.SingleEmitter
import java.util.concurrent.TimeoutException
import timber.log.Timber

internal class DeleteMediaFileCallback(
    private val fileName: String,
    private val emitter: SingleEmitter<Int>
) : DeviceCommManager.RequestCallback {

    override fun onComplete(request: Request, result: Any?) {
        // fileName appears only in this log line and plays no part in the outcome.
        Timber.tag("AbMate#Manager").i("deleteMediaFile name:$fileName result:$result")
        // The smart cast makes result an Int in this branch; null or another type takes the error
        // path with the raw reply in the message.
        if (result is Int) {
            emitter.onSuccess(result)
        } else {
            emitter.tryOnError(
                WKOperationException(
                    cause = IllegalStateException("deleteMediaFile result:$result")
                )
            )
        }
    }

    override fun onTimeout(request: Request) {
        Timber.tag("AbMate#Manager").w("deleteMediaFile timeout")
        // A timeout surfaces as TimeoutException, distinct from the WKOperationException of a bad
        // reply, so subscribers can tell the two apart.
        emitter.tryOnError(TimeoutException())
    }
}
