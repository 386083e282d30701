package glass.relay.bridge.meet

import glass.relay.bridge.accounts.Said

/**
 * Tracks, per chapter, how many proofs have landed ([landed]) and the count a
 * chapter was reopened at ([base]), so a reveal fires only on new proofs and
 * names only what landed after the reopening.
 */
class MeetReveal {
    private val landed = mutableMapOf<MeetChapter, Int>()
    private val base = mutableMapOf<MeetChapter, Int>()

    /**
     * True when [chapter] now has more proofs than last seen; the new count
     * [proofs] is recorded.
     */
    fun lands(chapter: MeetChapter, proofs: Int): Boolean {
        // A count equal to or below the recorded one is no landing, so a first count of zero never
        // fires and a falling count leaves the record unchanged.
        if (proofs <= (landed[chapter] ?: 0)) return false
        landed[chapter] = proofs
        return true
    }

    /**
     * Marks [chapter] as reopened at [proofs]: that count counts as landed,
     * and [since] names only what comes after it.
     */
    fun reopened(chapter: MeetChapter, proofs: Int) {
        // Recording the reopen count as landed means a lands() call at that same count returns
        // false, so reopening fires no reveal.
        landed[chapter] = proofs
        base[chapter] = proofs
    }

    /** The entries of [proofs] past the count [chapter] was reopened at. */
    fun since(chapter: MeetChapter, proofs: List<MeetProof>): List<MeetProof> =
        proofs.drop(base[chapter] ?: 0)

    override fun equals(other: Any?): Boolean =
        other is MeetReveal && other.landed == landed && other.base == base

    override fun hashCode(): Int =
        landed.hashCode() * 31 + base.hashCode()

    companion object {
        /**
         * The chapter's most recent proof's reveal; failing that, the most
         * recent reveal this chapter gave; failing that, the keyed [fallback].
         * Null when the chapter has no proof at all.
         */
        fun headline(
            chapter: MeetChapter,
            proofs: List<MeetProof>,
            name: String,
        ): Said? {
            // Only this chapter's proofs count; proofs from other chapters alone still yield null.
            val own = proofs.lastOrNull { it.chapter == chapter } ?: return null
            own.reveal?.let { return Said.Box(it) }
            // The latest proof carried no reveal, so an earlier proof of this chapter that did
            // carry one is used.
            proofs.lastOrNull { it.chapter == chapter && it.reveal != null }?.reveal?.let { return Said.Box(it) }
            return fallback(chapter, name)
        }

        /** The line key for a chapter: `meet_reveal_<wire>`. */
        fun key(chapter: MeetChapter): String = "meet_reveal_${chapter.wire}"

        /**
         * The keyed fallback line. The hello chapter carries [name], or
         * "Relay" when the name is blank.
         */
        fun fallback(chapter: MeetChapter, name: String): Said.Key =
            when (chapter) {
                MeetChapter.HELLO -> Said.Key(key(chapter), name.trim().ifEmpty { "Relay" })
                else -> Said.Key(key(chapter))
            }

        /** Every chapter's key, in chapter order. */
        val KEYS: List<String>
            get() = MeetChapter.entries.map(::key)

        /**
         * Delay in seconds before the reveal at [index], in steps of a quarter
         * second capped at three steps. Zero under reduced motion.
         */
        fun stagger(
            index: Int,
            reduceMotion: Boolean,
        ): Double {
            if (reduceMotion) return 0.0
            // Index 1 waits 0.25 s, 2 waits 0.5 s, 3 and beyond wait 0.75 s, and a negative index
            // waits nothing.
            return index.coerceIn(0, 3) * 0.25
        }
    }
}
