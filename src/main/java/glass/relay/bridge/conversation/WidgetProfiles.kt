package glass.relay.bridge.conversation

/** Hands out profile names for widget web views and reuses those that were emptied. */
class WidgetProfiles(private val run: String) {
    companion object {
        const val PREFIX = "relay-widget-"
    }

    private var made = 0
    var swept = false

    private val free = ArrayDeque<String>()
    private val lent = HashSet<String>()

    // Widget profiles that belong to other runs.
    fun leftovers(all: List<String>) = all.filter { it.startsWith(PREFIX) && !it.startsWith("$PREFIX$run-") }

    fun take(): String {
        // Emptied names are reused first; the counter keeps new names unique within this run.
        val name = free.removeFirstOrNull() ?: "$PREFIX$run-${made++}"
        lent.add(name)
        return name
    }

    fun emptied(name: String) {
        // Names that are not lent are ignored, so a name never enters the queue twice.
        if (lent.remove(name)) free.addLast(name)
    }
}
