package glass.relay.app.ui

/**
 * The default content type of every value: none.
 */
private object DefaultContentType : Function1<Any, Nothing?> {
    /**
     * Answers null.
     */
    override fun invoke(p1: Any): Nothing? = null
}
