package glass.relay.bridge.computers

/**
 * String keys for how a joined computer's reach and connector row read.
 */
object ComputerReach {

    /** The key shown when the computer does not answer. */
    const val NOT_ANSWERING_KEY = "computer_not_answering"

    /** The word for the computer's reach, picked from the reachable flag and whether it is an appliance. */
    fun wordKey(computer: JoinedComputer): String = when {
        // An unreachable computer reads as not answering even when it is an appliance.
        !computer.reachable -> NOT_ANSWERING_KEY
        computer.isAppliance -> "computer_runs_without_asking"
        else -> "computer_connected"
    }

    /** Whether the computer's dot is on: it answers. */
    fun on(computer: JoinedComputer): Boolean = computer.reachable

    /** What the connector row stands for, half by half. */
    fun halvesKey(row: ComputerConnectorRow): String = when {
        // Both halves are checked first; the single-half cases below assume the other half is off.
        row.read && row.write -> "computer_look_and_act"
        row.read -> "computer_look"
        row.write -> "computer_act"
        else -> "computer_off"
    }

    /** Whether the row offers acting: write is on, or there is something write opens. */
    fun offersAct(row: ComputerConnectorRow): Boolean = row.write || row.writeOpens.isNotEmpty()

    /**
     * Whether the computer's title, lowercased and split on spaces, contains
     * one of the Mac words.
     */
    fun isMac(name: String): Boolean {
        // Words match whole after splitting on single spaces: "MacBook Pro" matches through
        // "macbook" and "Mac mini" through "mac", but "MacBook-Pro" matches nothing.
        val words = setOf("mac", "imac", "macbook", "macmini", "macstudio", "macpro")
        return ComputerTitle.of(name).lowercase().split(" ").any { words.contains(it) }
    }

    /** The line telling the owner to open the app, on a Mac or on the computer. */
    fun openLineKey(name: String): String =
        if (isMac(name)) "computer_open_on_mac" else "computer_open_on_it"

    /** The subtitle: none while reachable, else the open line. */
    fun subtitleKey(computer: JoinedComputer): String? {
        // A reachable computer has no subtitle, so the open line appears only when it does not
        // answer.
        if (computer.reachable) return null
        return openLineKey(computer.name)
    }

    /** The sentence for a computer that does not answer. */
    fun sentenceKey(name: String): String =
        if (isMac(name)) "computer_not_answering_open_mac" else "computer_not_answering_open_it"
}
