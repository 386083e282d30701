package glass.relay.bridge.steer

import kotlin.math.abs

/**
 * What the agent may read of the live screen: its controls, numbered in
 * reading order, with ids to aim at, labels to recognize them by, and capped
 * lines of text.
 */
object ScreenControls {
    /** Cap on control labels, one line in a tool result. */
    const val MAX_LABEL = 80

    /** Cap on text lines per answer. */
    const val MAX_TEXT_LINES = 40

    /** Cap on controls per answer. */
    const val MAX_CONTROLS = 60

    /** Cap on one text line. */
    const val MAX_TEXT_LINE = 120

    /** Ceiling on one compact-JSON answer. [fit] sheds from the far end until
     *  the answer is under this, and sets `more` so the agent knows that
     *  what remains is not the whole screen. */
    const val MAX_BYTES = 16 * 1024

    /**
     * The live window's controls, as the agent will read them. [top] can be
     * null.
     */
    fun read(
        controls: List<SteerControl>,
        top: String?,
        /** Controls the service cannot see, found by the witness. One covering
         *  the same rect as a tree control is dropped; the tree control carries
         *  the id. */
        unknown: List<Unknown> = emptyList(),
        /** The verdict on each control: `false` keeps it out of the listing. */
        shown: (SteerControl) -> Boolean = { true },
        /** What the agent reads a control as being named. */
        label: (SteerControl) -> String? = { it.label },
        /** The live window; controls not overlapping it are left out. Null keeps
         *  every control with a size. */
        window: SteerBounds? = null,
        /** The render's direction: rows are read right to left when true. */
        rtl: Boolean = false,
    ): Listing {
        class Seen(val control: SteerControl?, val bounds: SteerBounds, val label: String?, val enabled: Boolean)

        val blocks = ArrayList<Seen>()
        for (control in controls) {
            val bounds = control.bounds ?: continue
            if (!visible(bounds, window) || !shown(control)) continue
            /**
             * The label callback gets the original control, not the one from pressable.
             */
            blocks.add(Seen(SteerPressless.pressable(control), bounds, label(control), control.enabled))
        }
        // Witness rows the tree did not report, unless they cover a rect a
        // tree control already covers.
        for (u in unknown) {
            if (!visible(u.bounds, window)) continue
            // Witness rows are checked only against entries that carry a control, never against
            // each other, so two matching witness rows are both kept.
            if (blocks.any { it.control != null && same(it.bounds, u.bounds) }) continue
            blocks.add(Seen(null, u.bounds, u.label, u.enabled))
        }
        val ordered = readingOrder(blocks, { it.bounds }, rtl)
        val more = ordered.size > MAX_CONTROLS
        // Refs are numbered after ordering and capping, so c1 to c60 follow reading order. A ref
        // only means something within this listing.
        val entries = ordered.take(MAX_CONTROLS).mapIndexed { index, seen ->
            Entry("c${index + 1}", seen.control, seen.bounds, seen.label?.let(::clip), seen.enabled)
        }
        return Listing(entries, more, top)
    }

    /**
     * Ids that more than one listed control carries under the same item,
     * sorted. Entries without an id are left out; the same id under two
     * different items is not a duplicate.
     */
    fun duplicates(listing: Listing): List<String> =
        listing.entries.filter { it.id != null }
            .groupBy { it.id to it.item }.filterValues { it.size > 1 }.keys
            .map { it.first!! }.distinct().sorted()

    /** A label as one short line, or null when nothing readable survives. */
    fun clip(words: String): String? {
        val line = words.replace(Regex("\\s+"), " ").trim()
        return when {
            line.isEmpty() -> null
            // A longer line keeps 79 characters plus "…". For example, 81 characters become 80.
            line.length <= MAX_LABEL -> line
            else -> line.take(MAX_LABEL - 1).trimEnd() + "…"
        }
    }

    /**
     * The text an agent may read, as one short line each, blank lines dropped,
     * up to [MAX_TEXT_LINES]. The flag is true when lines were withheld.
     */
    fun textLines(lines: List<String>): Pair<List<String>, Boolean> {
        val cleaned = lines.mapNotNull { raw ->
            val line = raw.replace(Regex("\\s+"), " ").trim()
            when {
                line.isEmpty() -> null
                line.length <= MAX_TEXT_LINE -> line
                else -> line.take(MAX_TEXT_LINE - 1).trimEnd() + "…"
            }
        }
        // Blank lines never count toward the cap or set the flag.
        return cleaned.take(MAX_TEXT_LINES) to (cleaned.size > MAX_TEXT_LINES)
    }

    /** UTF-8 size of the answer's payload, measured with its tenth field cleared. */
    private fun fitSize(screen: SteerAnswer.Screen): Int =
        screen.copy(
            screen.component1(), screen.component2(), screen.component3(), screen.component4(),
            screen.component5(), screen.component6(), screen.component7(), screen.component8(),
            screen.component9(), null, screen.component11(),
        ).payload().toString().toByteArray(Charsets.UTF_8).size

    /**
     * The [SteerAnswer.Screen] trimmed to [MAX_BYTES], tail first: text lines
     * go before controls, and controls before the oldest stack entries, always
     * keeping one stack entry.
     */
    fun fit(answer: SteerAnswer.Screen): SteerAnswer.Screen {
        var result = answer
        // Every pass shortens a list or returns, so the loop ends. The result can still be over
        // MAX_BYTES once only one stack entry remains.
        while (fitSize(result) > MAX_BYTES) {
            val words = result.text
            val next = when {
                // A null text is treated like an empty one and goes straight to shedding controls.
                !words.isNullOrEmpty() -> result.copy(more = true, text = words.dropLast(1))
                result.controls.isNotEmpty() -> result.copy(more = true, controls = result.controls.dropLast(1))
                // drop(1) sheds the front of the stack, the oldest entry.
                result.stack.size > 1 -> result.copy(more = true, stack = result.stack.drop(1))
                else -> return result
            }
            result = next
        }
        return result
    }

    /**
     * Reading order: items sorted by top, then left; an item joins the current
     * row while its vertical centre lies above that row's first item's bottom,
     * otherwise it starts a new row. Within a row, left to right, or by right
     * edge descending when [rtl].
     */
    fun <T> readingOrder(items: List<T>, bounds: (T) -> SteerBounds, rtl: Boolean = false): List<T> {
        // Sorting by top first makes each row's first item its topmost one, so that item sets the
        // row's threshold.
        val sorted = items.sortedWith(compareBy({ bounds(it).top }, { bounds(it).left }))
        val rows = ArrayList<MutableList<T>>()
        // Starts below any coordinate, so the first item always opens a row.
        var rowCentre = Float.NEGATIVE_INFINITY
        for (item in sorted) {
            val row = bounds(item)
            val centre = (row.top + row.bottom) / 2f
            // The threshold is the bottom of the row's first item, not a centre. For example, a
            // first item spanning 0–40 sets it to 40. An item spanning 10–50 (centre 30) joins
            // that row, and one spanning 30–70 (centre 50) starts a new row.
            if (rows.isNotEmpty() && centre < rowCentre) {
                rows.last().add(item)
            } else {
                rows.add(mutableListOf(item))
                rowCentre = row.bottom
            }
        }
        // The row order comes from the sort by top, and only the order within each row depends on
        // direction.
        return rows.flatMap { row ->
            if (rtl) row.sortedByDescending { bounds(it).right }
            else row.sortedBy { bounds(it).left }
        }
    }

    private fun visible(b: SteerBounds, window: SteerBounds?): Boolean {
        // Anything under 1 wide or 1 tall is dropped, even when there is no window.
        if (b.right - b.left < 1f || b.bottom - b.top < 1f) return false
        val w = window ?: return true
        // Overlap is strict, so a control that only touches the window's edge is left out.
        return b.right > w.left && b.left < w.right && b.bottom > w.top && b.top < w.bottom
    }

    /**
     * Rects count as the same when every edge differs by under 2, for example left 10 and 11.5.
     */
    private fun same(a: SteerBounds, b: SteerBounds): Boolean =
        abs(a.left - b.left) < 2f && abs(a.top - b.top) < 2f &&
            abs(a.right - b.right) < 2f && abs(a.bottom - b.bottom) < 2f

    /** One control the witness reported that the tree didn't: its box, a label
     *  if one was read, and whether it looks enabled. */
    data class Unknown(val bounds: SteerBounds, val label: String?, val enabled: Boolean = true)

    /** One listed entry: a tree control, or a witness-seen one (null
     *  [control]) known only by its rect and label. */
    data class Entry(
        val ref: String,
        val control: SteerControl?,
        val bounds: SteerBounds,
        val label: String?,
        /** Whether a witness-seen control looks enabled. Ignored when a
         *  [control] is present; that carries its own [SteerControl.enabled]. */
        val unknownEnabled: Boolean = true,
    ) {
        val id get() = control?.id
        /** The item an id is bound to, telling apart controls that share an id. */
        val item get() = control?.item
        val kind get() = control?.kind ?: ControlKind.UNKNOWN
        /**
         * A witness-seen entry has no control, so it falls back to the enabled value the witness
         * recorded.
         */
        val enabled get() = control?.enabled ?: unknownEnabled
        fun listed() = SteerListedControl(ref, id, item, label, kind, enabled)
    }

    data class Listing(val entries: List<Entry>, val more: Boolean, val top: String?) {
        fun listed() = entries.map { it.listed() }
        fun byRef(ref: String) = entries.firstOrNull { it.ref == ref }
        /** The entry with [id], matched on [item] too when one is given. Without
         *  an item, an entry with no item is preferred, then any entry with the
         *  id. */
        fun find(id: String, item: String?): Entry? =
            if (item != null) entries.firstOrNull { it.id == id && it.item == item }
            else entries.firstOrNull { it.id == id && it.item == null }
                ?: entries.firstOrNull { it.id == id }

        /** The entry matching [was]: by id and item when it has an id, otherwise
         *  an id-less entry with the same bounds. */
        fun sameAs(was: Entry): Entry? {
            // An entry without an id can only be matched by exactly equal bounds.
            val id = was.id ?: return entries.firstOrNull { it.id == null && it.bounds == was.bounds }
            return find(id, was.item)
        }

        companion object {
            val EMPTY = Listing(emptyList(), false, null)
        }
    }
}
