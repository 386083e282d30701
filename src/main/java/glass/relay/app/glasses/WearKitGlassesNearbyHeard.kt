/*
 * Records every scan result as a HeardPair holding the device address, advertised name and signal
 * strength. Each pair is appended to a copy-on-write list, which other threads can read while the
 * scan goes on.
 */
package glass.relay.app.glasses

import com.pritezo.wearkit.apis.model.core.WKScanResult
import glass.relay.bridge.glasses.HeardPair
import io.reactivex.rxjava3.functions.Consumer
import java.util.concurrent.CopyOnWriteArrayList

internal class WearKitGlassesNearby2Listening1(private val heard: CopyOnWriteArrayList<HeardPair>) : Consumer<WKScanResult> {
    override fun accept(found: WKScanResult) {
        heard.add(HeardPair(found.device.address, found.name, found.rssi))
    }
}
