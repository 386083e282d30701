package glass.relay.app.ui

/**
 * Null key for every item, so the lazy list uses position-based keys.
 */
private object NullItemKey : (Any?) -> Any? {
    override fun invoke(p1: Any?): Any? = null
}
