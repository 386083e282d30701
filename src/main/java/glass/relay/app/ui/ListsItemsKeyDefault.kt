package glass.relay.app.ui

import glass.relay.bridge.people.ListRow

/** LazyColumn item content type: none, for every list. */
internal val ListItemsKeyDefault: (ListRow) -> Any? = { null }
