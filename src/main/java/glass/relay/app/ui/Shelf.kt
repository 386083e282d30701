package glass.relay.app.ui

/** Which of the two shelves an item lives on. Unknown stored values fall back to [TODO]. */
internal enum class Shelf(val stored: String) {
    TODO("todo"), NOTES("notes");

    companion object {
        fun of(raw: String) = entries.firstOrNull { it.stored == raw } ?: TODO
    }
}
