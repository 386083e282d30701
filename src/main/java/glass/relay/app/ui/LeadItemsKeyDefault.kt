package glass.relay.app.ui

import glass.relay.bridge.people.LeadRow

/** LazyColumn item content type: none, for every lead. */
internal val LeadItemsKeyDefault: (LeadRow) -> Any? = { null }
