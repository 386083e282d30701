package glass.relay.app.ui

import glass.relay.app.RelayApplication
import glass.relay.bridge.people.MobileNumberLookup

/**
 * One read of the account's own number.
 */
suspend fun phoneNumberRead(app: RelayApplication): MobileNumberLookup = app.ownNumber.read()
