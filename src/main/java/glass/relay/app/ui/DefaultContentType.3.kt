package glass.relay.app.ui

/**
 * Null for every item, so all rows share one content type.
 */
private object DefaultContentType : (Any?) -> Any? { override fun invoke(item: Any?): Any? = null }
