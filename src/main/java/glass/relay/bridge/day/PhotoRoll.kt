package glass.relay.bridge.day

import glass.relay.bridge.attach.AttachmentKinds
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import java.util.Locale
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min

/**
 * The photos and videos of the Glasses, sorted by when they were taken and
 * grouped into months for a thumbnail grid.
 */
class PhotoRoll(
    input: List<Item>,
    zone: ZoneId = ZoneId.systemDefault(),
    locale: Locale = Locale.getDefault(),
) {
    /** One photo the Glasses took, wherever it is now. */
    data class Item(
        val id: String,
        val name: String,
        val isVideo: Boolean,
        val taken: Long?,
        /** Still in the archive, or only on the Glasses. */
        val onPhone: Boolean,
        /** A video's length in seconds, when known. */
        val seconds: Double? = null,
    ) {
        /**
         * A name with no extension is refused before AttachmentKinds is asked.
         */
        val canHandOver: Boolean
            get() = onPhone && name.substringAfterLast('.', "").isNotEmpty() &&
                AttachmentKinds.refusal(null, name) == null

        /** The words the photo and its sheet speak - moments in the given zone. */
        fun spoken(
            seconds: Double?,
            clock: DayClock,
            zone: ZoneId = ZoneId.systemDefault(),
            locale: Locale = Locale.getDefault(),
        ): Spoken {
            // Only the argument counts, not the item's own seconds field, and it counts only for a
            // finite video length of at least one second. For example, 3725.4 rounds to 3725,
            // which is 1 h 2 min 5 s.
            val length = if (isVideo && seconds != null && seconds.isFinite() && seconds >= 1.0) {
                val total = Math.round(seconds).toInt()
                Length(hours = total / 3600, minutes = total % 3600 / 60, seconds = total % 60)
            } else {
                null
            }
            val when0 = taken?.let { Instant.ofEpochMilli(it).atZone(zone) }
            return Spoken(
                isVideo = isVideo,
                length = length,
                day = when0?.format(
                    DateTimeFormatter.ofLocalizedDate(FormatStyle.LONG).withLocale(locale),
                ),
                time = taken?.let { clock.clock(it, zone) },
            )
        }

        companion object {
            /** An item held in the phone's album, known by its file name. */
            fun album(name: String, zone: ZoneId = ZoneId.systemDefault()): Item = Item(
                id = "album:$name",
                name = name,
                isVideo = PhotoRoll.isVideo(name),
                taken = DayPhoto.takenAt(name, zone),
                onPhone = true,
            )
        }
    }

    data class Taken(val day: String, val time: String) {
        val line: String get() = "$day \u00b7 $time"
    }

    /**
     * Oldest first; items without a time come before the others, and ties
     * fall back to the name without its numeric suffix, then the id.
     */
    val items: List<Item> = input.sortedWith { a, b ->
        val ac = a.taken
        val bc = b.taken
        when {
            // Equal times and two missing times both fall through to the name and id tie-break, so
            // the order never depends on the input order.
            ac != null && bc != null && ac != bc -> ac.compareTo(bc)
            (ac == null) != (bc == null) -> if (ac == null) -1 else 1
            else -> compareValuesBy(a, b, { glassesName(it.name) }, { it.id })
        }
    }

    /** The newest item, or null when the roll is empty. */
    val newest: Item? get() = items.lastOrNull()

    /** The position of the item with [id] in the roll, or null when it is not there. */
    fun opening(id: String): Int? {
        val at = items.indexOfFirst { it.id == id }
        // indexOfFirst gives -1 when the id is absent.
        return if (at >= 0) at else null
    }

    /** A month's worth of photos, in order. */
    data class Month(val id: String, val heading: String?, val items: List<Item>)

    val months: List<Month>

    init {
        val formatter = DateTimeFormatter.ofPattern("LLLL uuuu", locale)
        val grouped = mutableListOf<Month>()
        var monthId: String? = null
        var monthHeading: String? = null
        var monthIds = mutableListOf<Item>()
        fun commit() {
            val id = monthId
            // The first commit runs while monthId is still null and adds nothing. A month with no
            // items is never stored.
            if (id != null && monthIds.isNotEmpty()) {
                grouped.add(Month(id, monthHeading, monthIds))
            }
            // Each stored Month keeps its own list, so the next month must start a fresh one
            // instead of clearing this one.
            monthIds = mutableListOf()
        }
        for (item in items) {
            val taken = item.taken?.let { Instant.ofEpochMilli(it).atZone(zone) }
            // Untimed items sort first, so they all share the id "" and form one leading month
            // with a null heading.
            val id = if (taken != null) "%04d-%02d".format(taken.year, taken.monthValue) else ""
            if (id != monthId) {
                commit()
                monthId = id
                monthHeading = taken?.format(formatter)
            }
            monthIds.add(item)
        }
        commit()
        this.months = grouped
    }

    /** A month heading placed at the grid cell of the month's first item. */
    data class Label(val id: String, val heading: String, val row: Int, val column: Int)

    /** The headings of all months that have one, with the cell each month starts at. */
    fun labels(columns: Int): List<Label> {
        /**
         * A column count below 1 is treated as 1.
         */
        val span = max(1, columns)
        val out = mutableListOf<Label>()
        var index = 0
        for (month in months) {
            // The index counts items of every month, including months without a heading, so the
            // label sits at the item's true cell. With 3 columns and a first month of 4 items, the
            // next label is at row 1, column 1.
            month.heading?.let { out.add(Label(month.id, it, index / span, index % span)) }
            index += month.items.size
        }
        return out
    }

    /**
     * The heading of the month that holds the last item of a row.
     * Null for rows outside the grid.
     */
    fun heading(atRow: Int, columns: Int): String? {
        // A column count below 1 is treated as 1.
        val span = max(1, columns)
        if (atRow < 0 || items.isEmpty() || atRow * span >= items.size) return null
        // This is the index of the row's last item, shortened on the final row. With 10 items and
        // 3 columns, row 3 gives min(10, 12) - 1 = 9.
        val last = min(items.size, (atRow + 1) * span) - 1
        var end = 0
        for (month in months) {
            end += month.items.size
            if (last < end) return month.heading
        }
        return null
    }

    /** The first label below the given row. */
    fun nextLabel(belowRow: Int, columns: Int): Label? =
        labels(columns).firstOrNull { it.row > belowRow }

    /** How many square tiles the grid shows across. */
    enum class Columns(val across: Int) {
        THREE(3), FIVE(5);

        /**
         * With THRESHOLD 0.2, a scale below 0.8 shows five across and a scale above 1.2 shows
         * three. Anything in between keeps the current count, so small pinches do nothing.
         */
        fun pinched(scale: Float): Columns = when {
            scale < 1f - THRESHOLD -> FIVE
            scale > 1f + THRESHOLD -> THREE
            else -> this
        }

        /**
         * The gaps go only between tiles. A width of 390 with a gap of 2 and 3 across gives (390 -
         * 4) / 3 = 128.67. Widths too narrow for the gaps give 0.
         */
        fun side(width: Double, gap: Double): Double =
            max(0.0, (width - gap * (across - 1)) / across)

        fun pitch(width: Double, gap: Double): Double = side(width, gap) + gap

        companion object {
            val STANDARD = THREE

            /** The column count a stored answer names - unknown answers get the standard. */
            fun stored(across: Int): Columns =
                entries.find { it.across == across } ?: STANDARD

            const val THRESHOLD = 0.2f
        }
    }

    enum class AskLine {
        MakeAVideo,
    }

    data class AutoSave(val wanted: Boolean, val refused: Boolean) {
        /**
         * The switch is offered unless it was refused. The refusal is shown only when auto-save is
         * also wanted.
         */
        val offersSwitch: Boolean get() = !refused
        val saysRefused: Boolean get() = wanted && refused
    }

    /**
     * A selection is its ids alone; its order belongs to the roll.
     */
    data class Selection(val ids: Set<String> = emptySet()) {
        val count: Int get() = ids.size
        val isEmpty: Boolean get() = ids.isEmpty()
        fun contains(id: String): Boolean = id in ids
        fun toggle(item: Item): Selection = when {
            !admits(item) -> this
            item.id in ids -> Selection(ids - item.id)
            else -> Selection(ids + item.id)
        }

        /** Drops the ids that are no longer in the roll. */
        fun keep(onlyIn: PhotoRoll): Selection {
            val present = onlyIn.items.mapTo(HashSet()) { it.id }
            // The same instance comes back when every id is still present.
            return if (present.containsAll(ids)) this
            else Selection(ids.filterTo(mutableSetOf()) { it in present })
        }

        fun cleared(): Selection = Selection()

        /** The selected photos, in the roll's order. */
        fun items(inRoll: PhotoRoll): List<Item> =
            inRoll.items.filter { it.id in ids }

        /** Whether the action can be taken on the selected items; [room] caps how many Ask takes. */
        fun allows(act: Act, inRoll: PhotoRoll, room: Int = 100): Boolean {
            val items = items(inRoll)
            if (items.isEmpty()) return false
            return when (act) {
                // Every selected item must be on the phone. Ask further needs the count within
                // room and every item able to be handed over.
                Act.Share, Act.Delete -> items.all { it.onPhone }
                Act.Ask -> items.size <= room && items.all { it.canHandOver }
            }
        }

        enum class Act { Share, Delete, Ask }

        /** The count shown in the title, or null when nothing is selected. */
        val titleCount: Int? get() = ids.size.takeIf { it > 0 }

        companion object {
            /** Only items on the phone can be chosen. */
            fun admits(item: Item): Boolean = item.onPhone
        }
    }

    /** A video's length counted in the units people say it in. */
    data class Length(val hours: Int, val minutes: Int, val seconds: Int)

    data class Spoken(val isVideo: Boolean, val length: Length?, val day: String?, val time: String?)

    data class DeleteQuestion(val kind: Kind, val count: Int) {
        enum class Kind { Photo, Video, Photos, Videos, Items }
    }

    companion object {
        /** Within this distance of the foot the grid counts as following it. */
        const val FOOT_REACH = 160.0

        private val VIDEO = setOf("mp4", "mov", "m4v", "3gp")

        fun taken(
            name: String,
            clock: DayClock,
            zone: ZoneId = ZoneId.systemDefault(),
            locale: Locale = Locale.getDefault(),
        ): Taken? {
            val taken = DayPhoto.takenAt(name, zone) ?: return null
            val datePattern = if (MonthGrid.monthFirst(locale)) "EEE, MMM d, uuuu" else "EEE d MMM uuuu"
            val when0 = Instant.ofEpochMilli(taken).atZone(zone)
            return Taken(
                day = when0.format(DateTimeFormatter.ofPattern(datePattern, locale)),
                time = clock.clock(taken, zone),
            )
        }

        /**
         * The file name without its extension and without a trailing
         * "_" followed by ten or more digits.
         */
        fun glassesName(name: String): String {
            // A name without a dot stays whole.
            var base = name.substringBeforeLast('.')
            val under = base.lastIndexOf('_')
            if (under > 0) {
                val tail = base.substring(under + 1)
                // Only a tail of ten or more digits goes, and an "_" at the very start is kept.
                // "IMG_0123456789.jpg" becomes "IMG", but "IMG_123.jpg" becomes "IMG_123".
                if (tail.length >= 10 && tail.all { it in '0'..'9' }) {
                    base = base.substring(0, under)
                }
            }
            return base
        }

        fun isVideo(name: String): Boolean {
            val ext = name.substringAfterLast('.', "").lowercase()
            return ext in VIDEO
        }

        /** The row at an offset; 0 for a non-positive pitch or offset. */
        fun row(at: Double, pitch: Double): Int {
            // An offset of 250 with a pitch of 100 is row 2. NaN and infinite offsets give 0.
            if (pitch <= 0.0 || !at.isFinite() || at <= 0.0) return 0
            return floor(at / pitch).toInt()
        }

        fun drawsInGrid(label: Label, topRow: Int): Boolean = label.row > topRow

        /** How far a pinned heading moves up as the next one approaches. */
        fun push(nextRowAt: Double?, height: Double): Double {
            if (nextRowAt == null) return 0.0
            // The result is never positive. With the next row at 30 and a height of 44, the
            // heading moves up 14.
            return min(0.0, nextRowAt - height)
        }

        fun followsFoot(visibleBottom: Double, height: Double): Boolean {
            // When either value is not finite, the grid counts as following the foot.
            if (visibleBottom.isFinite() && height.isFinite()) {
                return visibleBottom >= height - FOOT_REACH
            }
            return true
        }

        fun deleteQuestion(items: List<Item>): DeleteQuestion {
            val videos = items.count { it.isVideo }
            val photos = items.size - videos
            // An empty list falls to Photos with a count of 0.
            val kind = when {
                photos == 1 && videos == 0 -> DeleteQuestion.Kind.Photo
                photos == 0 && videos == 1 -> DeleteQuestion.Kind.Video
                videos == 0 -> DeleteQuestion.Kind.Photos
                photos == 0 -> DeleteQuestion.Kind.Videos
                else -> DeleteQuestion.Kind.Items
            }
            return DeleteQuestion(kind, items.size)
        }

        /**
         * A single item gets no ask line.
         */
        fun askLine(count: Int): AskLine? = if (count > 1) AskLine.MakeAVideo else null

        /** The typed text, or the suggestion when nothing was typed. */
        fun draft(typed: String, suggested: String?): String =
            if (typed.isBlank()) suggested ?: "" else typed
    }
}
