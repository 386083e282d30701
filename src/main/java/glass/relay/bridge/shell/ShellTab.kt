package glass.relay.bridge.shell

/** The five rooms of the shell. */
enum class ShellTab {
    Relay,
    Work,
    Day,
    Goals,
    Life,

    ;

    /** Word key for the tab's name, e.g. "tab_relay". */
    val wordKey: String get() = "tab_${name.lowercase()}"

    companion object {
        /**
         * This holds every tab, in declaration order.
         */
        val shown: List<ShellTab> = listOf(Relay, Work, Day, Goals, Life)
    }
}
