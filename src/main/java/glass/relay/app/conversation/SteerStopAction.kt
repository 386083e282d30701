/*
 * Exposes stopping the steer answerer as a no-argument function value.
 */
package glass.relay.app.conversation

import glass.relay.bridge.steer.SteerAnswerer

/** Stops the steer answerer. */
internal class SteerStopAction(private val answerer: SteerAnswerer) : () -> Unit {
    override fun invoke() = answerer.stop()
}
