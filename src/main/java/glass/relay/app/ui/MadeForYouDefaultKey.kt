package glass.relay.app.ui

// Default content type: every item shares the same (null) type.
private object MadeForYouDefaultKey : (Any?) -> Any? {
    /**
     * The item is ignored, so the result never depends on list contents.
     */
    override fun invoke(item: Any?): Any? = null
}
