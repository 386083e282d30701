/*
 * Wraps an OpusDecoder as a no-argument function that closes the decoder when invoked.
 */
package glass.relay.app.glasses

import glass.relay.bridge.capture.OpusDecoder

internal class WearKitGlassesMicLane1(private val decoder: OpusDecoder) : () -> Unit {
    override fun invoke() = decoder.close()

}
