package glass.relay.bridge.life

data class ScratchpadState(
    val pads: List<Scratchpad> = emptyList(),
    val canShare: Boolean = false,
    val host: String = "",
    val note: String = "",
    /** True when the host offers keep/unkeep -- the capability flag,
     *  not the derived [kept] list (which is empty until a pad has
     *  both a keep acceptance and an entry). */
    val canKeep: Boolean = false,
    /** True when the host's journal is unsafe to act on. */
    val fenced: Boolean = false,
) {
    /**
     * Emptiness counts pads only, whatever canKeep, fenced or note hold.
     */
    val isEmpty: Boolean get() = pads.isEmpty()

    /**
     * When ids repeat, the first matching pad wins.
     */
    fun pad(id: String): Scratchpad? = pads.firstOrNull { it.id == id }

    /** Everything the user has explicitly kept AND has an entry to
     *  describe, newest-kept first, ties ordered by id. Empty when
     *  the host does not offer keeping. */
    val kept: List<Scratchpad>
        get() = if (!canKeep) emptyList()
            else pads.filter { it.kept != null && it.hasEntry }.sortedWith(
                compareByDescending<Scratchpad> { it.kept?.keptAtMs ?: Long.MIN_VALUE }.thenBy { it.id },
            )

    /** The line to show the user: the note, only when sharing is off
     *  and the list is not empty. */
    val noteLine: String get() = if (canShare || pads.isEmpty()) "" else note
}
