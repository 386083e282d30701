package glass.relay.app.conversation

import glass.relay.app.location.PhoneLocator
import glass.relay.bridge.location.LocationOutcome
import glass.relay.bridge.location.LocationRequest

/** Locates the phone through [PhoneLocator], handing the outcome to the callback. */
internal class PhoneLocateAction(private val locator: PhoneLocator) :
    (LocationRequest, (LocationOutcome) -> Unit) -> Unit {
    /**
     * Returns once locate returns; the outcome arrives only when the locator calls the callback.
     */
    override fun invoke(request: LocationRequest, callback: (LocationOutcome) -> Unit) = locator.locate(request, callback)
}
