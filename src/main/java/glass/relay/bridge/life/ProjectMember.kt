package glass.relay.bridge.life

/**
 * One thing standing in a project: a typed ref plus its title.
 */
data class ProjectMember(
    val kind: Kind,
    val ref: String,
    /** The member's own name; "" when it has none. */
    val title: String = "",
    val reason: String = "",
    val addedAt: Long = 0,
) {
    /** Kind wire name and ref, joined by a NUL character. */
    val id: String get() = "${kind.wire}\u0000${ref}"

    /**
     * A title of only spaces still counts as present; only "" means none.
     */
    val hasTitle: Boolean get() = !title.isEmpty()

    /** The member's type. [Unknown] (`""`) is where any unrecognised kind
     * lands. */
    enum class Kind(val wire: String) {
        Note("note"),
        Asset("asset"),
        Session("session"),
        Pad("pad"),
        Site("site"),
        Domain("domain"),
        Unknown(""),
        ;

        companion object {
            /**
             * Unknown is skipped in the search, so only real kinds match; any other word, such as
             * "folder", falls back to Unknown.
             */
            fun fromWire(word: String): Kind =
                Kind.entries.firstOrNull { it.wire == word && it != Unknown } ?: Unknown
        }
    }
}
