/*
 * Collects the reply to a stop request on the glasses. On completion it stores the numeric result,
 * sets came and releases the latch. On timeout it only releases the latch, so came stays false.
 */
package glass.relay.app.glasses

import com.galvozo.devicemanager.DeviceCommManager
import com.galvozo.devicemanager.cmd.Request
import java.util.concurrent.CountDownLatch
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference

class WearKitGlassesMicStopOnGlasses1(
    private val status: AtomicReference<Int?>, private val came: AtomicBoolean, private val answered: CountDownLatch
) : DeviceCommManager.RequestCallback {
    override fun onComplete(request: Request, result: Any?) {
        // A Long 3 and a Double 3.7 both become 3, and a non-number becomes null.
        status.set((result as? Number)?.toInt())
        came.set(true)
        answered.countDown()
    }

    override fun onTimeout(request: Request) {
        answered.countDown()
    }

}
