/*
 * Completes once the device has reported both its MTU and its aiKit support value, asked for in
 * one DeviceInfoRequest. Each of the two device-info callbacks sets a flag, and whichever arrives
 * second completes the emitter. The MTU becomes the manager's max packet size and the support
 * value goes into aiKitSupport. Both callbacks are unregistered on disposal, including after the
 * 10-second timeout.
 */
package com.pritezo.wearkit.abmate.internal.builtin

import com.galvozo.devicemanager.cmd.payloadhandler.ByteToIntegerPayloadHandler
import com.galvozo.devicemanager.cmd.payloadhandler.MtuPayloadHandler
import com.galvozo.devicemanager.cmd.request.DeviceInfoRequest
import com.pritezo.aibuds.earphone.DefaultDeviceCommManager
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.CompletableObserver
import timber.log.Timber
import java.util.concurrent.TimeUnit

internal class MaxPacketSizeOperation(
    private val manager: DefaultDeviceCommManager
) : Completable() {

    override fun subscribeActual(observer: CompletableObserver) {
        Completable.create { emitter ->
            var hasGetMtuSize = false
            var hasGetAiKitSupport = false

            manager.registerDeviceInfoCallback(-1, MtuPayloadHandler::class.java) { integer ->
                if (integer != null) {
                    manager.setMaxPacketSize(integer)
                    hasGetMtuSize = true
                    // Completion needs both flags, so the order in which the replies arrive does
                    // not matter.
                    if (hasGetAiKitSupport) {
                        emitter.onComplete()
                    }
                }
            }
            manager.registerDeviceInfoCallback(-96, ByteToIntegerPayloadHandler::class.java) { integer ->
                Timber.i("aiKitSupport: $integer")
                // A null payload is stored as 1 and still counts as received.
                if (integer == null) {
                    manager.aiKitSupport().value = 1
                } else {
                    manager.aiKitSupport().value = integer
                }

                hasGetAiKitSupport = true
                if (hasGetMtuSize) {
                    emitter.onComplete()
                }
            }

            manager.addRequiredCallbackInfoType(-96)
            emitter.setCancellable {
                manager.unregisterDeviceInfoCallback(-1)
                manager.unregisterDeviceInfoCallback(-96)
            }

            // The callbacks are registered before the request is sent, so a quick reply is not
            // missed.
            val request = DeviceInfoRequest(-1)
            request.requireInfo(-96)
            manager.sendRequest(request)

        }.timeout(10, TimeUnit.SECONDS)
            .subscribe(observer)
    }
}
