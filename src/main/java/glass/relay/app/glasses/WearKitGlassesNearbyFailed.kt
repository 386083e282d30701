/*
 * Handles a failed nearby scan by logging the error's class name and releasing the latch that
 * marks the scan as ended.
 */
package glass.relay.app.glasses

import io.reactivex.rxjava3.functions.Consumer
import java.util.concurrent.CountDownLatch

internal class WearKitGlassesNearby2Listening2(
    private val glasses: WearKitGlasses, private val ended: CountDownLatch
) : Consumer<Throwable> {
    override fun accept(e: Throwable) {
        glasses.log("nearby scan failed: ${e::class.java.simpleName}")
        ended.countDown()
    }
}
