/*
 * Splits measured words into caption lines and pages, given per-word widths, an index range into
 * them, the gap between words and a line width. balanced and greedy each decide whether a range
 * fits on one line, breaks into two lines at one word, or will not fit in two. pages cuts a range
 * into pages of at most two lines: greedily while complete is false, or by a search for the
 * fewest, most even pages. Optional words bias breaks toward a comma, semicolon or colon.
 */
package glass.relay.bridge.voice

object CaptionLines {
    /**
     * The sum of the widths plus one gap between each pair of neighbours; widths 10 and 20 with
     * space 4 give 34.
     */
    fun width(widths: List<Float>, range: IntRange, space: Float): Float =
        if (range.isEmpty()) 0f else range.fold(0f) { sum, i -> sum + widths[i] } + space * (range.count() - 1)

    fun balanced(
        widths: List<Float>,
        range: IntRange,
        space: Float,
        width: Float,
        words: List<String>? = null,
    ): LineBreak {
        if (range.count() <= 1) return LineBreak.OneLine
        if (width(widths, range, space) <= width) return LineBreak.OneLine

        val first = range.first; val end = range.last + 1
        var breakAt = -1; var worst = 0f
        for (split in (first + 1) until end) {
            val left = width(widths, first until split, space)
            val right = width(widths, split until end, space)
            // A line wider than the limit is allowed only when it holds a single word.
            if ((left > width && split - first != 1) || (right > width && end - split != 1)) continue

            // Prefer the split whose longer line is shortest, and a top line that is the longer one
            var score = maxOf(left, right)
            if (right > left) score += space / 2
            val last = words?.get(split - 1)?.lastOrNull()
            if (last != null && last in ",;:") score -= 0.06f * width

            // For example, widths 40, 20 and 30 with space 10 and width 70: split 1 scores 60 plus
            // 5 and split 2 scores 70, so the break falls after the first word. On a tie the
            // earliest split is kept.
            if (breakAt < 0 || score < worst) { breakAt = split; worst = score }
        }
        return if (breakAt < 0) LineBreak.TooLong else LineBreak.At(breakAt)
    }

    fun greedy(widths: List<Float>, range: IntRange, space: Float, width: Float): LineBreak {
        if (range.count() <= 1) return LineBreak.OneLine
        val first = range.first; val end = range.last + 1
        // The first word always goes on the top line, even if it is wider than the limit; the rest
        // must fit on the second line or be one word.
        var through = first + 1
        while (through < end && width(widths, first until through + 1, space) <= width) through++
        if (through == end) return LineBreak.OneLine
        if (width(widths, through until end, space) <= width || end - through == 1) return LineBreak.At(through)
        return LineBreak.TooLong
    }

    fun pages(
        widths: List<Float>,
        range: IntRange,
        space: Float,
        width: Float,
        words: List<String>? = null,
        complete: Boolean,
    ): List<IntRange> {
        if (range.isEmpty()) return emptyList()
        var front = range.first
        val end = range.last + 1

        // Each page grows one word at a time until greedy cannot place it in two lines, so every
        // page holds at least one word.
        if (!complete) {
            val out = ArrayList<IntRange>()
            while (front < end) {
                var through = front + 1
                while (through < end && greedy(
                        widths, front until through + 1, space, width,
                    ) != LineBreak.TooLong
                ) {
                    through++
                }
                out.add(front until through)
                front = through
            }
            return out
        }

        // One entry per count of words from front: the fewest pages for that prefix, its summed
        // cost, and where its last page starts.
        class Best(val pages: Int, val cost: Float, val from: Int)

        val size = range.count()
        val total = width(widths, range, space)
        val best = arrayOfNulls<Best>(size + 1)
        best[0] = Best(0, 0f, -1)

        // Rough page count, used to get the target width of a page
        var pages = 0
        var cursor = 0
        while (cursor < size) {
            var through = cursor + 1
            while (through < size &&
                balanced(widths, (front + cursor) until (front + through + 1), space, width) != LineBreak.TooLong
            ) through++
            cursor = through; pages++
        }
        // For example, a total of 300 over 3 rough pages gives 100, and a page of width 130 then
        // costs 900 divided by the width.
        val average = total / maxOf(1, pages)

        // Fewest pages first, then lowest cost, for every word a page can end at
        for (stop in 1..size) for (from in 0 until stop) {
            val previous = best[from] ?: continue
            if (balanced(widths, (front + from) until (front + stop), space, width, words) == LineBreak.TooLong) continue

            val slack = width(widths, (front + from) until (front + stop), space) - average
            var cost = previous.cost + slack * slack / maxOf(1f, width)
            val last = if (stop < size) words?.get(front + stop - 1)?.lastOrNull() else null
            if (last != null && last in ",;:") cost -= 0.1f * width
            val page = Best(previous.pages + 1, cost, from)
            val existing = best[stop]
            // A new entry wins with fewer pages, or with as many pages at a lower cost; on a tie
            // the earlier from is kept.
            if (existing == null || existing.pages >= page.pages &&
                (existing.pages != page.pages || !(existing.cost <= page.cost))
            ) {
                best[stop] = page
            }
        }

        val cuts = ArrayList<IntRange>()
        var at = size
        // Follows the from links back from the end, then reverses the result into reading order.
        while (at > 0) {
            val page = best[at] ?: break
            cuts.add((front + page.from) until (front + at))
            at = page.from
        }
        return cuts.reversed()
    }
}
