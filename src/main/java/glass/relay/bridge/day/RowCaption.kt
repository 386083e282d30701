package glass.relay.bridge.day

/**
 * the one quiet line on a day row: a small glyph and a few words.
 */
data class RowCaption(
    /** the small glyph for this line, e.g. a picture for photos. */
    val symbol: CaptionGlyph,
    /** the words: the note's text, or a short label like "3 photos". */
    val words: String,
) {
    /**
     * Both builders return plain values; photos yields null rather than a caption so the row can
     * leave the line out.
     */
    companion object {
        /**
         * the text on the row: [word] alone when there is no [day], otherwise [day] and [word]
         * joined by [words].
         */
        fun words(day: String?, word: String, words: NoteWords): String {
            // Only null skips the join; any non-null day, whatever its text, goes through joined.
            if (day == null) return word
            return words.joined(day, word)
        }

        /**
         * the one line for photos: the count in words. null when there are no photos.
         */
        fun photos(ids: List<String>, words: NoteWords): RowCaption? =
            if (ids.isEmpty()) null else RowCaption(CaptionGlyph.PICTURE, words.photos(ids.size))
    }
}
