package glass.relay.bridge.diagnostics

/**
 * Tracks when tap reporting is suspended: while the keyboard is up or any
 * secure field is shown.
 */
class TapQuiet {

    /** Whether the keyboard is on screen. */
    @Volatile
    var keyboardUp = false
        /**
         * Changed only through keyboard(), so onChange sees every change.
         */
        private set

    /** Called with the new value whenever [isQuiet] changes. */
    var onChange: ((Boolean) -> Unit)? = null

    /**
     * Duplicate shows count once, and a single hide clears the token.
     */
    private val secureFields = HashSet<Any>()

    /** Whether every tap is to be dropped outright. */
    val isQuiet: Boolean
        get() = synchronized(this) { keyboardUp || secureFields.isNotEmpty() }

    fun keyboard(up: Boolean) = change {
        keyboardUp = up
    }

    fun secureField(token: Any, shown: Boolean) = change {
        if (shown) secureFields.add(token) else secureFields.remove(token)
    }

    private fun change(body: () -> Unit) {
        // Both readings and the change share one lock, so concurrent calls cannot misreport a
        // transition.
        synchronized(this) {
            val before = keyboardUp || secureFields.isNotEmpty()
            body()
            val after = keyboardUp || secureFields.isNotEmpty()
            // This runs under the reentrant lock, so callbacks arrive in order and the callback
            // may still call back into this object.
            if (before != after) onChange?.invoke(after)
        }
    }
}
