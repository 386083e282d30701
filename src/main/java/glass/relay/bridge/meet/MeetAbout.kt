package glass.relay.bridge.meet

import glass.relay.bridge.accounts.Said

/**
 * The about line of a chapter: the board's own text for it when given, else the chapter's
 * aboutKey as a [Said.Key].
 */
object MeetAbout {
    /** The line [chapter] answers with on [board] — the board's text when given, else aboutKey. */
    fun line(chapter: MeetChapter, board: MeetBoard): Said =
        board.abouts[chapter]?.let { Said.Box(it) } ?: Said.Key(chapter.aboutKey)
}
