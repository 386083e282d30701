/*
 * Zero-argument function object that always returns null, typed Nothing?.
 */
package glass.relay.bridge.diagnostics

private object NearbyGrantedFallback : () -> Nothing? {
    override fun invoke(): Nothing? = null
}
