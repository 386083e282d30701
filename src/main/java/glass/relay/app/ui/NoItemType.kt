package glass.relay.app.ui

/** Default content type: every item gets null, so all items share one reuse pool. */
val NoItemType: (Any?) -> Any? = { null }
