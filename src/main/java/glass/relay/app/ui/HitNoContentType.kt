package glass.relay.app.ui

// Default content type for search hits: none.
object HitNoContentType : (Any?) -> Nothing? {

    /**
     * Returning null puts every hit under one unspecified content type.
     */
    override fun invoke(item: Any?): Nothing? = null
}
