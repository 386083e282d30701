/*
 * Turns the device's reply to a start-RTSP request into the outcome of an RxJava Completable: the
 * Int 0 completes it, and every other reply or a timeout signals an error.
 */
package com.pritezo.aibuds.earphone

import com.galvozo.devicemanager.DeviceCommManager
import com.galvozo.devicemanager.cmd.Request
import com.pritezo.wearkit.apis.exception.WKFileTransferException
import com.pritezo.wearkit.apis.exception.WKOperationException
import com.pritezo.wearkit.apis.exception.WKUnsupportedException
import io.reactivex.rxjava3.core.CompletableEmitter
import java.util.concurrent.TimeoutException
import timber.log.Timber

/**
 * StartRtspCallback
 */
class StartRtspCallback(private val emitter: CompletableEmitter) : DeviceCommManager.RequestCallback {

    override fun onComplete(request: Request, result: Any?) {
        Timber.tag("AbMate#Manager").i("startRtsp result:${result}")
        // Codes 1, 3 and 5 map to WKFileTransferException(10), 4 to WKFileTransferException(5) and
        // 6 to WKUnsupportedException. Other Ints and non-Int replies become WKOperationException
        // carrying the raw value, and tryOnError drops the error if the subscriber is already
        // gone.
        if (result is Int) {
            when (result) {
                0 -> emitter.onComplete()

                1,
                3,
                5,
                -> emitter.tryOnError(WKFileTransferException(10))

                4 -> emitter.tryOnError(WKFileTransferException(5))

                6 -> emitter.tryOnError(WKUnsupportedException())
                else -> emitter.tryOnError(WKOperationException(cause = IllegalStateException("startRtsp result:${result}")))
            }
        } else {
            emitter.tryOnError(WKOperationException(cause = IllegalStateException("startRtsp invalid result:${result}")))
        }
    }

    override fun onTimeout(request: Request) {
        Timber.tag("AbMate#Manager").w("startRtsp timeout")
        emitter.tryOnError(TimeoutException())
    }
}
