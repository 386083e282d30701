package glass.relay.bridge.shell

/** Where the shell stands: a tab's root, a route pushed on a tab, or settings. */
sealed class ShellPlace {
    data class Pushed(val tab: ShellTab) : ShellPlace()
    data class Root(val tab: ShellTab) : ShellPlace()
    /**
     * Settings carries no tab, so there is only one such place.
     */
    data object Settings : ShellPlace()
}
