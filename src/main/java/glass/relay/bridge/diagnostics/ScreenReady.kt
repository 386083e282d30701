package glass.relay.bridge.diagnostics

/**
 * The screens that have their own load loader.
 */
object ScreenReady {
    val loaders: Set<String> = setOf(
        "tab.relay", "tab.work", "tab.day", "tab.goals", "tab.life", "cover.voice",
        "settings.glasses", "settings.box", "settings.permissions", "settings.accounts",
    )

    /** The hold, in milliseconds. */
    const val HOLD_MS = 8_000L
}
