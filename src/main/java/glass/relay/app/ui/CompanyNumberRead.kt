package glass.relay.app.ui

import glass.relay.app.RelayApplication
import glass.relay.bridge.people.LineLookup

/** Reads the number the relay line currently holds. */
internal suspend fun companyNumberRead(app: RelayApplication): LineLookup =
    app.relayLine.read()
