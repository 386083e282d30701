/*
 * Handles each byte chunk from an opened speech session. It marks the stream as flowing, releases
 * whoever waits for a first answer, and takes the next sequence index. It then hands the decode to
 * the mic's lane under this ticket, with the decoded PCM going to sink.
 */
package glass.relay.app.glasses

import com.pritezo.wearkit.apis.model.speech.WKSpeechSession
import glass.relay.bridge.glasses.GlassesDecodeLane
import io.reactivex.rxjava3.functions.Consumer
import java.util.concurrent.CountDownLatch
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.jvm.internal.Ref

internal class WearKitGlassesMicOpen1(
    private val flowing: AtomicBoolean, private val answered: CountDownLatch,
    private val sequence: Ref.IntRef, private val opened: WKSpeechSession,
    private val mic: WearKitGlasses.Mic, private val ticket: Int, private val sink: (ShortArray) -> Unit
) : Consumer<ByteArray> {
    override fun accept(bytes: ByteArray) {
        flowing.set(true)
        // Chunks after the first count down a latch that is already at zero, which has no effect.
        answered.countDown()
        // Post-increment gives the first chunk index 0, then 1, 2 and so on, so each chunk keeps
        // its arrival order.
        val index = sequence.element++
        val format = opened.format
        val lane: GlassesDecodeLane = mic.lane
        //  The decode runs on the lane, not on this callback.
        lane.offer(ticket, sink) { mic.toPcm(format, bytes, index) }
    }
}
