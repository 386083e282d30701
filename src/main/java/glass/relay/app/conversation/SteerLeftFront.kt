package glass.relay.app.conversation

import glass.relay.bridge.steer.SteerAnswerer

/** Calls [SteerAnswerer.leftFront] on the answerer it was made with. */
internal class SteerLeftFront(private val receiver: SteerAnswerer) : () -> Unit {
    /**
     * Lets the call be passed wherever a plain () -> Unit is expected.
     */
    override fun invoke() = receiver.leftFront()
}
