package glass.relay.bridge.shell

/**
 * A routing target for the shell: a tab, a tab with a pushed path, or a
 * path of settings pages.
 */
sealed class ShellGoal {
    data class Tab(val tab: ShellTab) : ShellGoal()
    /**
     * The type allows an empty path; nothing here requires the path to be non-empty.
     */
    data class Pushed(val tab: ShellTab, val path: List<ShellRoute>) : ShellGoal()

    /** The settings, opened along the given pages. */
    data class Settings(val path: List<SettingsPage>) : ShellGoal()
}
