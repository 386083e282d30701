/*
 * Immutable set of chapters the box lacks, kept as sorted wire strings under PREFS_KEY. learn and
 * forget return null when the set would not change.
 */
package glass.relay.bridge.meet

data class MeetBoxFit(val lacks: Set<MeetChapter> = emptySet()) {

    /**
     * HELLO is never recorded as lacking, and a chapter already present is not added again.
     */
    fun learn(chapter: MeetChapter): MeetBoxFit? =
        if (chapter == MeetChapter.HELLO || chapter in lacks) {
            null
        } else {
            copy(lacks = lacks + chapter)
        }

    fun forget(chapter: MeetChapter): MeetBoxFit? =
        if (chapter in lacks) {
            copy(lacks = lacks - chapter)
        } else {
            null
        }

    fun kept(): Set<String> = lacks.map(MeetChapter::wire).toSortedSet()

    enum class Refusal {
        /** The refusal names an unknown chapter. */
        UNKNOWN_CHAPTER,

        /** Anything else. */
        OTHER,
    }

    companion object {

        const val PREFS_KEY = "meet.boxLacks"

        const val COULD_NOT_START_KEY = "meet_could_not_start"

        /**
         * Strings for which MeetChapter.of gives null are dropped, and a null set gives an empty
         * fit.
         */
        fun of(kept: Set<String>?): MeetBoxFit =
            MeetBoxFit((kept ?: emptySet()).mapNotNull(MeetChapter::of).toSet())

        /**
         * A null message is checked as an empty string.
         */
        fun refusal(message: String?): Refusal =
            if (MeetChapterRefusal.unknownChapter(message.orEmpty())) {
                Refusal.UNKNOWN_CHAPTER
            } else {
                Refusal.OTHER
            }
    }
}
