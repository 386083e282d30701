package glass.relay.bridge.voice

class LiveCaption {
    /** The turn's words, in speech order. */
    var words: List<String> = emptyList()
        private set

    /** Whether the captioned turn is finished. */
    var final = false
        private set

    /** The turn being shown, to tell revisions of it from a new turn. */
    var item: String? = null
        private set
    var pace = CaptionPace()
        private set

    private var transcript = CaptionTranscript()

    /** When the caption starts fading out, or `null` while it stays. */
    var fadesFrom: Double? = null
        private set

    /** First words of sentences that showed words before they were complete. */
    private val greedy = mutableSetOf<Int>()

    /** How long the finished caption lingers. */
    private var lingers: Double? = null

    /** Take in a turn's text. `cut` means the turn was cut off. */
    fun heard(text: String, item: String, done: Boolean, cut: Boolean, speaking: Boolean, lingers: Double?, at: Double) {
        // A new item resets all state, so revisions of one turn keep their pace, greedy marks and
        // scheduled fade.
        if (item != this.item) reset(item)
        this.lingers = lingers
        // Once a fade is scheduled, a later cut is ignored and cannot move the fade time.
        if (fadesFrom != null && cut) return
        val spoken = transcript.delta(text, item)
        val finished = if (done || cut) transcript.done(text, item) else spoken
        final = done || cut
        val corrected = CaptionTranscript.cleaned(finished)
        // A cut turn passes false here, as for an unfinished one.
        val whole = CaptionWords.whole(corrected, done && !cut)
        if (pace.cutAt == null) {
            // Once cut, the words stay as they were.
            words = whole
            pace.saw(whole.size, at)
        }
        if (cut) {
            pace.cut(at)
            // Cut at 10.0, the caption fades from 11.0 and is gone at 11.6.
            fadesFrom = at + CUT_HOLD
        } else if (final && !speaking) {
            pace.quiet(at)
            val settled = pace.times.lastOrNull()
            // A fade is scheduled once, and only with a linger time and at least one timed word.
            if (fadesFrom == null && lingers != null && settled != null) {
                // The last word lands at 4.2, the call comes at 4.0 and lingers is 3.0: the fade
                // starts at 7.2.
                fadesFrom = maxOf(at, settled) + lingers
            }
        }
        markGreedy(at)
    }

    private fun reset(item: String) {
        this.item = item
        words = emptyList()
        final = false
        pace = CaptionPace()
        fadesFrom = null
        transcript = CaptionTranscript()
        greedy.clear()
        lingers = null
    }

    /** Fades out whatever is still showing. */
    fun gone(at: Double) {
        if (item == null) return
        // Stops the pace so no pending words appear after the caption is dismissed.
        if (!final || pace.shown(at) < words.size) pace.cut(at)
        // The fade starts within GONE_HOLD, but an earlier scheduled fade is kept.
        fadesFrom = minOf(fadesFrom ?: (at + GONE_HOLD), at + GONE_HOLD)
    }

    /** The count of words that have appeared by [at]. */
    fun shown(at: Double): Int = minOf(words.size, pace.shown(at))

    /** The caption text at [at], with the ending hedge applied. */
    fun text(at: Double): String {
        val whole = words.take(shown(at)).toMutableList()
        if (pace.cutAt != null && whole.isNotEmpty()) {
            whole[whole.size - 1] = CaptionWords.ending(whole.last())
        }
        return whole.joinToString(" ")
    }

    /** The display form of a word: the ending hedge reaches a fragment cut off mid-cue. */
    fun word(index: Int, at: Double): String =
        if (pace.cutAt != null && index == shown(at) - 1) CaptionWords.ending(words[index]) else words[index]

    /** The word ranges of each sentence, the last one possibly unfinished. */
    val sentences: List<IntRange>
        get() {
            val spans = mutableListOf<IntRange>()
            var start = 0
            for ((index, word) in words.withIndex()) {
                if (CaptionWords.endsSentence(word)) {
                    spans.add(start..index)
                    start = index + 1
                }
            }
            // Trailing words with no sentence end form the unfinished last sentence.
            if (start < words.size) spans.add(start until words.size)
            return spans
        }

    /**
     * Whether [sentence] is complete: the turn is final, a later sentence
     * follows it, or its last word ends a sentence.
     */
    internal fun complete(sentence: IntRange): Boolean {
        if (final || sentence.last + 1 < words.size) return true
        // Only reached for the last sentence, so the turn's last word is that sentence's last
        // word.
        return words.lastOrNull()?.let(CaptionWords::endsSentence) == true
    }

    /** Remembers sentences that showed words before they were complete. */
    private fun markGreedy(at: Double) {
        val shown = shown(at)
        for (sentence in sentences) {
            // Marks are kept until the next reset, even after the sentence completes.
            if (sentence.first < shown && !complete(sentence)) greedy.add(sentence.first)
        }
    }

    /**
     * The page holding the latest word shown at [at], with its line break, or
     * null when a page can't be planned yet.
     */
    fun page(at: Double, widths: List<Float>, space: Float, width: Float): Page? {
        val now = shown(at)
        // Widths must pair one to one with words.
        if (now <= 0 || widths.size != words.size) return null
        val latest = now - 1
        val sentence = sentences.firstOrNull { latest in it } ?: return null
        // Balanced breaks only for complete sentences never shown partly; otherwise breaks stay
        // greedy.
        val needsWholeView = !complete(sentence) || sentence.first in greedy
        val page = CaptionLines.pages(widths, sentence, space, width, words, !needsWholeView)
            .firstOrNull { latest in it } ?: return null
        val plan = if (needsWholeView) CaptionLines.greedy(widths, page, space, width)
        else CaptionLines.balanced(widths, page, space, width, words)
        val second = (plan as? LineBreak.At)?.index
        return Page(page, second)
    }

    /** Opacity of word [index] at [at]. Reduce Motion shows words at once, unfaded. */
    fun opacity(index: Int, at: Double, reduceMotion: Boolean = false): Double {
        if (index >= shown(at)) return 0.0
        if (reduceMotion) return 1.0
        val times = pace.times
        // Words with no recorded time show at full opacity.
        if (index >= times.size) return 1.0
        // Ease-out: 0.175 after landing, progress is 0.5 and opacity 0.75.
        val progress = minOf(1.0, maxOf(0.0, (at - times[index]) / FADE_IN))
        val rest = 1 - progress
        return 1 - rest * rest
    }

    /**
     * A word's share of the current-word emphasis at [at]: full for [CURRENT]
     * after it lands, then dropping to none over [SETTLE].
     */
    fun emphasis(index: Int, at: Double): Double {
        if (index >= shown(at)) return 0.0
        val times = pace.times
        if (index >= times.size) return 0.0
        val age = at - times[index]
        if (age <= CURRENT) return 1.0
        // Age 1.3 gives 1 - 0.5 / 1.0 = 0.5.
        return maxOf(0.0, 1 - (age - CURRENT) / SETTLE)
    }

    /** Whole-caption visibility at [at]: 1 until [fadesFrom], then fading out over [FADE_OUT]. */
    fun visibility(at: Double): Double {
        val from = fadesFrom ?: return 1.0
        // Halfway through FADE_OUT, 0.3 after the fade starts, visibility is 0.5.
        return maxOf(0.0, minOf(1.0, 1 - (at - from) / FADE_OUT))
    }

    /** Whether the caption still changes at [at] and needs further frames. */
    fun busy(at: Double): Boolean {
        if (item == null) return false
        fadesFrom?.let { return at < it + FADE_OUT }
        if (shown(at) < words.size && pace.cutAt == null) return true
        val last = pace.times.lastOrNull() ?: return false
        // Frames continue until the last word's emphasis settles, CURRENT + SETTLE = 1.8 after it
        // lands.
        return at < last + CURRENT + SETTLE
    }

    /**
     * One page of the caption: the range of word indices to draw, and where
     * line two starts, if it has one.
     */
    data class Page(
        val words: IntRange,
        val secondLine: Int?,
    ) {
        val lines: List<IntRange> get() = secondLine?.let { listOf(words.first until it, it..words.last) } ?: listOf(words)
    }

    /** Caption timings. */
    companion object {
        /**
         * All times are in the units of `at`.
         */
        const val CURRENT = 0.8
        const val CUT_HOLD = 1.0
        const val FADE_IN = 0.35
        const val FADE_OUT = 0.6
        const val GONE_HOLD = 0.3
        const val MEET_LINGERS = 3.0
        const val SETTLE = 1.0
    }
}
