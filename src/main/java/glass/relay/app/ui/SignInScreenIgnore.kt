package glass.relay.app.ui

/** Accepts any text and does nothing with it. */
private object SignInScreenIgnore : (String) -> Nothing? {
    /**
     * With a return type of Nothing?, null is the only value this can return.
     */
    override fun invoke(value: String): Nothing? = null
}
