/*
 * Settles an RxJava Completable from the device's reply to a start-OTA request. An Int reply is
 * read as a status: 0 completes the stream, and every other status fails it with a
 * WKFileTransferException carrying a mapped code. A non-Int reply fails with WKOperationException,
 * and a timeout fails with TimeoutException, both through tryOnError so that an already-ended
 * stream ignores them.
 */
package com.pritezo.aibuds.earphone

import com.galvozo.devicemanager.DeviceCommManager
import com.galvozo.devicemanager.cmd.Request
import com.pritezo.wearkit.apis.exception.WKFileTransferException
import com.pritezo.wearkit.apis.exception.WKOperationException
import io.reactivex.rxjava3.core.CompletableEmitter
import java.util.concurrent.TimeoutException
import timber.log.Timber

class StartOtaInternalCallback(
    private val emitter: CompletableEmitter,
) : DeviceCommManager.RequestCallback {
    override fun onComplete(request: Request, result: Any?) {
        Timber.tag("AbMate#Manager").i("startOta result:$result")
        if (result is Int) {
            // Device result codes map to file transfer error codes
            when (result.toByte()) {
                // result.toByte() keeps only the low 8 bits. A reply of 257 narrows to 0x01 and
                // becomes code 4, while 256 narrows to 0x00 and completes the stream.
                0x00.toByte() -> {//success
                    emitter.onComplete()
                }
                0x01.toByte() -> {
                    emitter.tryOnError(WKFileTransferException(4))
                }
                0x02.toByte() -> {
                    emitter.tryOnError(WKFileTransferException(2))
                }
                0x03.toByte() -> {
                    emitter.tryOnError(WKFileTransferException(5))
                }
                0x04.toByte() -> {
                    emitter.tryOnError(WKFileTransferException(9))
                }
                0x05.toByte() -> {
                    emitter.tryOnError(WKFileTransferException(10))
                }
                else -> {
                    // Any status from 0x06 upward, and any byte that narrows to a negative value,
                    // lands here with code 0.
                    emitter.tryOnError(WKFileTransferException(0))
                }
            }
        } else {
            emitter.tryOnError(WKOperationException(cause = IllegalStateException("startOta invalid result:$result")))
        }
    }

    override fun onTimeout(request: Request) {
        Timber.tag("AbMate#Manager").w("startOta timeout")
        emitter.tryOnError(TimeoutException())
    }

}
