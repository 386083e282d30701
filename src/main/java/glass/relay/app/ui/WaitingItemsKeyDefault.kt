package glass.relay.app.ui

import glass.relay.bridge.people.WaitingRow

/** LazyColumn item content type: none, for every waiting row. */
internal val WaitingItemsKeyDefault: (WaitingRow) -> Any? = { null }
