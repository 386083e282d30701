/*
 * Handles an error from the speech stream by storing it in failure, releasing the waiting latch,
 * and asking the mic to classify the refusal.
 */
package glass.relay.app.glasses

import glass.relay.bridge.glasses.GlassesMicRefusal
import io.reactivex.rxjava3.functions.Consumer
import java.util.concurrent.CountDownLatch
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference

internal class WearKitGlassesMicOpen2(
    private val failure: AtomicReference<Throwable>, private val answered: CountDownLatch,
    private val mic: WearKitGlasses.Mic, private val settled: AtomicBoolean, private val glasses: WearKitGlasses
) : Consumer<Throwable> {
    override fun accept(err: Throwable) {
        failure.set(err)
        answered.countDown()
        val refusal: GlassesMicRefusal = mic.reason(err)
        if (refusal.byTheGlasses) mic.stale = true
        // Only logs once settled is set; an earlier error is only stored. A null status leaves the
        // message ending at err, otherwise " status=N" is appended.
        if (settled.get()) glasses.log("the glasses' recording stream was lost: err=${refusal.err}${refusal.status?.let { " status=$it" } ?: ""}")
    }
}
