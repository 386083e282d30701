/*
 * Stores a transfer error in the shared reference, then releases the latch, so the error is
 * already set when a waiter wakes.
 */
package glass.relay.app.glasses

import io.reactivex.rxjava3.functions.Consumer
import java.util.concurrent.CountDownLatch
import kotlin.jvm.internal.Ref

internal class WearKitGlassesPullAlbum3(
    private val failure: Ref.ObjectRef<Throwable?>, private val finished: CountDownLatch
) : Consumer<Throwable> {
    override fun accept(e: Throwable) {
        failure.element = e
        finished.countDown()
    }
}
