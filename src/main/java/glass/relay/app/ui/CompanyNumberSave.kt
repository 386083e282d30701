package glass.relay.app.ui

import glass.relay.app.RelayApplication
import glass.relay.bridge.people.LineAnswer
import glass.relay.bridge.people.LineChange

/** Asks the relay line to take the edited number. */
internal suspend fun companyNumberSave(
    app: RelayApplication,
    change: LineChange,
): LineAnswer = app.relayLine.set(change)
