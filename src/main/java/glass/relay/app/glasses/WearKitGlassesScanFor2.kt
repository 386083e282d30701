/*
 * Keeps only the scan results that PhoneRoute.isGlasses accepts for the paired name.
 */
package glass.relay.app.glasses

import com.pritezo.wearkit.apis.model.core.WKScanResult
import glass.relay.bridge.voice.PhoneRoute
import io.reactivex.rxjava3.functions.Predicate

internal class WearKitGlassesScanFor2(private val paired: String) : Predicate<WKScanResult> {
    /**
     * A result with no name is tested as an empty string.
     */
    override fun test(it: WKScanResult) = PhoneRoute.isGlasses(it.name ?: "", paired)

}
