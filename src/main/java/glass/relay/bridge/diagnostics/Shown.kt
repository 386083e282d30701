package glass.relay.bridge.diagnostics

/**
 * What the owner was shown, kept on device. A shown row carries only a surface
 * key: never card contents, text, or error detail.
 */
object Shown {
    /** The one recording home for "the owner saw an error": [key], filed under the
     *  surface the owner was on. */
    fun error(key: String, events: AppEvents = AppEvents.shared) {
        events.record(AppEventKind.UiError, events.currentScreen, key)
    }

    /** Records an error keyed by the owner's current surface. */
    fun errorOnScreen(events: AppEvents = AppEvents.shared) {
        error(screenKey(events.currentScreen), events)
    }

    /**
     * The error key for [screen]: the screen name plus ".error", never longer than 48
     * characters. A screen name too long for that is cut back to its last whole '.'
     * part; an empty result falls back to "app".
     */
    fun screenKey(screen: String?): String {
        val base = screen ?: "app"
        val suffix = ".error"
        val limit = 48 - suffix.length
        var prefix = base
        if (prefix.length > limit) {
            prefix = prefix.take(limit)
            prefix.lastIndexOf('.').takeIf { it > 0 }?.let { prefix = prefix.substring(0, it) }
        }
        return prefix.trimEnd(*charArrayOf()).ifEmpty { "app" } + suffix
    }
}
