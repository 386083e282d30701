package glass.relay.app.ui

// Default content type for call items: none.
object CallNoContentType : (Any?) -> Nothing? {

    /**
     * Returning null puts every call item under one unspecified content type.
     */
    override fun invoke(item: Any?): Nothing? = null
}
