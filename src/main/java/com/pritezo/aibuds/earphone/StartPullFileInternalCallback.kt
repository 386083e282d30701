/*
 * Settles an RxJava Completable from the reply to a start-pull-file request. An Int status of 0
 * completes it, and the listed failure statuses raise WKFileTransferException. Unknown statuses
 * and non-Int replies fail with WKOperationException, and a timeout fails with TimeoutException.
 */
package com.pritezo.aibuds.earphone

import com.galvozo.devicemanager.DeviceCommManager
import com.galvozo.devicemanager.cmd.Request
import com.pritezo.wearkit.apis.exception.WKFileTransferException
import com.pritezo.wearkit.apis.exception.WKOperationException
import io.reactivex.rxjava3.core.CompletableEmitter
import java.util.concurrent.TimeoutException
import timber.log.Timber

class StartPullFileInternalCallback(
    private val emitter: CompletableEmitter,
) : DeviceCommManager.RequestCallback {

    override fun onComplete(request: Request, result: Any?) {
        Timber.tag("AbMate#Manager").i("startPullFile result:$result")
        if (result is Int) {
            // The whole Int is matched with no narrowing to a byte, so 256 counts as an unknown
            // status here, not success.
            when (result) {
                0x00 -> {//success
                    emitter.onComplete()
                }
                // Statuses 0x01, 0x03 and 0x05 all map to code 10, and only 0x04 maps to code 5.
                0x01 -> {
                    emitter.tryOnError(WKFileTransferException(10))
                }
                0x03 -> {
                    emitter.tryOnError(WKFileTransferException(10))
                }
                0x04 -> {
                    emitter.tryOnError(WKFileTransferException(5))
                }
                0x05 -> {
                    emitter.tryOnError(WKFileTransferException(10))
                }
                else -> {
                    // Status 0x02 has no branch, so it lands here along with 0x06 and above and
                    // gets no file-transfer code.
                    emitter.tryOnError(WKOperationException(cause = IllegalStateException("startPullFile result:$result")))
                }
            }
        } else {
            emitter.tryOnError(WKOperationException(cause = IllegalStateException("startPullFile invalid result:$result")))
        }
    }

    override fun onTimeout(request: Request) {
        Timber.tag("AbMate#Manager").w("startPullFile timeout")
        emitter.tryOnError(TimeoutException())
    }

}
