/*
 * Gives each viewer kind a lowercase wire string and a glyph, and parses wire strings back into
 * kinds.
 */
package glass.relay.bridge.viewer

/**
 * Every kind of thing a viewer can show.
 */
enum class ViewerKind(val wire: String) {
    Site("site"), Game("game"), IosApp("ios_app"),
    Document("document"), Slides("slides"), Sheet("sheet"), Picture("picture"), Video("video"), Audio("audio"),
    Message("message"), Booking("booking"), Code("code"), File("file");

    val glyph: ViewerGlyph
        get() = when (this) {
            Site -> ViewerGlyph.WebApp
            Game -> ViewerGlyph.Game
            IosApp -> ViewerGlyph.IPhoneApp
            Document -> ViewerGlyph.Document
            Slides -> ViewerGlyph.Slides
            Sheet -> ViewerGlyph.Sheet
            Picture -> ViewerGlyph.Picture
            Video -> ViewerGlyph.VideoOutput
            Audio -> ViewerGlyph.AudioOutput
            Message -> ViewerGlyph.Message
            Booking -> ViewerGlyph.Booking
            Code -> ViewerGlyph.Code
            File -> ViewerGlyph.File
        }

    companion object {
        /**
         * Input is trimmed and lowercased before matching, so " Slides " yields Slides; null or
         * unknown strings fall back to File.
         */
        fun of(raw: String?): ViewerKind =
            entries.firstOrNull { it.wire == raw?.trim()?.lowercase() } ?: File
    }
}
