package glass.relay.bridge.viewer

/**
 * Where on the subject a note points.
 */
sealed class NoteSpot {
    /** "this line". */
    data object Line : NoteSpot()

    /** A quoted span — carries the selected words. */
    data class Quoted(val words: String) : NoteSpot()

    /** "this cell" / a range, optionally on a named sheet. */
    data class Cells(val range: String, val sheet: String? = null) : NoteSpot()

    /** A spot given by [clock]. */
    data class At(val clock: String) : NoteSpot()

    /** "somewhere on this page". */
    data object PartOfPage : NoteSpot()

    /** A sentence. */
    data object Sentence : NoteSpot()

    /** A page, optionally with quoted text on it. */
    data class Page(val n: Int, val quoted: String? = null) : NoteSpot()

    /** A slide number. */
    data class Slide(val n: Int) : NoteSpot()

    /** A field, by id. */
    data class Field(val id: String) : NoteSpot()

    /** An area given by [clock]. */
    data class AreaAt(val clock: String) : NoteSpot()

    /** An area. */
    data object Area : NoteSpot()

    /** Code: a line in a file. */
    data class CodeLine(val file: String, val line: Int) : NoteSpot()

    /** A span from [from] to [to]. */
    data class FromTo(val from: String, val to: String) : NoteSpot()

    /** Fallback: the whole view on screen. */
    data object OnScreen : NoteSpot()
}
