package glass.relay.bridge.door

import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong

/**
 * Turns a relay tunnel's callbacks into [LoopbackDoor] events, cutting the
 * body off once more than the door's maxBuffered bytes have been buffered.
 */
class LoopbackDoorRelaySink(
    private val events: LinkedBlockingQueue<LoopbackDoor.Event>,
    private val cut: AtomicBoolean,
    private val buffered: AtomicLong,
    private val door: LoopbackDoor,
) : TunnelSink {
        override fun onHead(status: Int, headers: Map<String, String>) {
            events.put(LoopbackDoor.Event.Head(status, headers))
        }

        /**
         * The chunk that crosses the limit is counted but not delivered: with maxBuffered 10,
         * chunks of 6 and 6 reach 12, so only the first 6 bytes go through.
         */
        override fun onBody(bytes: ByteArray) {
            if (cut.get()) return
            // Past the limit: report the failure once and drop the rest.
            if (buffered.addAndGet(bytes.size.toLong()) > door.maxBuffered) {
                cut.set(true)
                events.put(LoopbackDoor.Event.Fail(DoorFailure.TooLarge))
                return
            }
            events.put(LoopbackDoor.Event.Body(bytes))
        }

        /**
         * This is not checked against cut, so End can still follow TooLarge.
         */
        override fun onEnd() {
            events.put(LoopbackDoor.Event.End)
        }

        override fun onFailure(failure: DoorFailure) {
            events.put(LoopbackDoor.Event.Fail(failure))
        }
    }
