/*
 * Turns work outputs, versions, test results, messages and bookings into viewer decisions: which
 * player opens an output, which menu items it offers, and the rows, chips and sentences a screen
 * shows. Every function here works only on the values passed in and keeps no state between calls,
 * so callers may call them in any order. player and handsOverFile both read the open route's via
 * and entry, and menu builds on handsOverFile, hasFilm, install and macs. Picking a version flows
 * from shown, through reloads and redraws, to viewing, which reports what the screen has open.
 */
package glass.relay.bridge.viewer

import glass.relay.bridge.computers.JoinedComputer
import glass.relay.bridge.conversation.IntentShown
import glass.relay.bridge.work.WorkAmount
import glass.relay.bridge.work.WorkAnchor
import glass.relay.bridge.work.WorkAttached
import glass.relay.bridge.work.WorkBooking
import glass.relay.bridge.work.WorkDraft
import glass.relay.bridge.work.WorkMessage
import glass.relay.bridge.work.WorkNote
import glass.relay.bridge.work.WorkOutput
import glass.relay.bridge.work.WorkPeek
import glass.relay.bridge.work.WorkTested
import glass.relay.bridge.work.WorkViewing

import java.math.BigDecimal
import java.net.URI
import java.text.NumberFormat
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Currency
import java.util.Locale

/**
 * The pure decisions behind the viewer: which player an output gets, its menu, and the rows and
 * text a screen shows. No Compose in this file.
 */
object Viewer {

    const val BOOKING_WHEN_SKELETON = ""

    /**
     * Resolves in a fixed order. A version marked not kept, or a via of "none" in any case, yields
     * Gone. An empty via with a non-empty pad yields Pad. A "file" via without a named entry
     * yields Folder unless the kind is Code. After that the kind decides. E.g. a Site with via
     * "preview" gets Web(false), while a Site with via "file" and entry "index.html" reaches
     * fileOpen and gets QuickLook.
     */
    fun player(output: WorkOutput, version: WorkVersion? = null): ViewerPlayer {
        if (version?.kept == false) return ViewerPlayer.Gone
        val open = output.open
        val via = open?.via?.lowercase().orEmpty()
        if (via == "none") return ViewerPlayer.Gone
        val pad = open?.pad
        // via is lowercased and defaulted to empty, so a null open route and a null via both count
        // as empty here.
        if (via.isEmpty() && !pad.isNullOrEmpty()) return ViewerPlayer.Pad(pad)
        val kind = ViewerKind.of(output.kind)
        // Code is left out so that a code output handed over without an entry still reaches
        // Changes below.
        if (via == "file" && !names(open?.entry) && kind != ViewerKind.Code) return ViewerPlayer.Folder
        return when (kind) {
            ViewerKind.Site, ViewerKind.IosApp -> if (via == "preview") ViewerPlayer.Web(false) else fileOpen(output)
            ViewerKind.Game -> if (via == "preview") ViewerPlayer.Game else fileOpen(output)
            ViewerKind.Code -> when {
                via == "preview" -> ViewerPlayer.Web(true)
                names(open?.entry) -> ViewerPlayer.Code
                else -> ViewerPlayer.Changes
            }
            ViewerKind.Document -> if (isPDF(open?.entry, output.mime)) ViewerPlayer.Pdf else ViewerPlayer.QuickLook
            ViewerKind.Slides -> ViewerPlayer.Slides
            ViewerKind.Sheet -> ViewerPlayer.Sheet
            ViewerKind.Picture -> ViewerPlayer.Picture
            ViewerKind.Video -> ViewerPlayer.Video
            ViewerKind.Audio -> ViewerPlayer.Audio
            // Message and Booking fall back to fileOpen when the open route carries no payload, so
            // they become QuickLook only for a "file" via and Gone otherwise.
            ViewerKind.Message -> open?.message?.let { ViewerPlayer.Mail(it) } ?: fileOpen(output)
            ViewerKind.Booking -> open?.booking?.let { ViewerPlayer.Booking(it) } ?: fileOpen(output)
            ViewerKind.File -> ViewerPlayer.QuickLook
        }
    }

    /**
     * Called only from player after its Folder check, so a "file" via reaching here comes with a
     * named entry.
     */
    private fun fileOpen(output: WorkOutput): ViewerPlayer =
        if (output.open?.via?.lowercase() == "file") ViewerPlayer.QuickLook else ViewerPlayer.Gone

    /**
     * The mime type wins when it starts with application/pdf in any case; otherwise the entry must
     * end in .pdf, so "Report.PDF" counts and a null entry does not.
     */
    fun isPDF(entry: String?, mime: String?): Boolean {
        if (mime?.lowercase()?.startsWith("application/pdf") == true) return true
        val name = entry.orEmpty().lowercase()
        return name.endsWith(".pdf")
    }

    /**
     * Picks the PDF for a deck: the entry itself if it reads as PDF, else a listed PDF whose stem
     * matches the entry's, else the only PDF in the list. E.g. entry "talk/deck.key" with files
     * "out/deck.pdf" and "out/notes.pdf" gives "out/deck.pdf"; with no stem match and two PDFs it
     * gives null.
     */
    fun deckPDF(entry: String?, mime: String?, files: List<OutputFile>): String? {
        if (isPDF(entry, mime)) return entry.orEmpty()
        val pdfs = files.map { it.path }.filter { it.lowercase().endsWith(".pdf") }
        if (!entry.isNullOrEmpty()) {
            val base = stem(entry)
            pdfs.firstOrNull { stem(it) == base }?.let { return it }
        }
        return if (pdfs.size == 1) pdfs[0] else null
    }

    /**
     * Takes the last path segment and drops its final extension only when the dot is not the first
     * character, so "a.b.pdf" becomes "a.b" and ".pdf" stays whole, then lowercases for
     * comparison.
     */
    private fun stem(path: String): String {
        var name = path.trimEnd(*charArrayOf()).substringAfterLast('/')
        val dot = name.lastIndexOf('.')
        if (dot > 0) name = name.substring(0, dot)
        return name.lowercase()
    }

    /**
     * Gives the lowercased text after the last dot of the final segment, or empty when the dot is
     * missing, leads the name or ends it; "x/Data.CSV" gives "csv", while ".env" and "file." give
     * empty.
     */
    internal fun extension(path: String?): String {
        val name = path.orEmpty().trimEnd(*charArrayOf()).substringAfterLast('/')
        val dot = name.lastIndexOf('.')
        return if (dot > 0 && dot < name.length - 1) name.substring(dot + 1).lowercase() else ""
    }

    /**
     * A CSV or tab-separated mime prefix decides first; failing that, the entry's extension must
     * be csv or tsv.
     */
    fun readsAsCSV(entry: String?, mime: String?): Boolean {
        if (mime != null) {
            val m = mime.lowercase()
            if (m.startsWith("text/csv") || m.startsWith("text/tab-separated-values")) return true
        }
        val ext = extension(entry)
        return ext == "csv" || ext == "tsv"
    }

    /**
     * True only when the version is not marked unkept, the via is "file" in any case, and the
     * entry has non-blank text; a null version counts as kept.
     */
    fun handsOverFile(output: WorkOutput, version: WorkVersion? = null): Boolean =
        !(version?.kept == false) && output.open?.via?.lowercase() == "file" && names(output.open?.entry)

    /**
     * Gone and Folder are the only players this rejects.
     */
    fun marks(player: ViewerPlayer): Boolean = player != ViewerPlayer.Gone && player != ViewerPlayer.Folder

    internal fun names(entry: String?): Boolean = !entry.orEmpty().trim().isEmpty()

    /**
     * A null or non-positive version gives no chip; the note is the first line of the change, with
     * an empty one turned into null.
     */
    fun chip(version: Int?, change: String?): ViewerChip? {
        if (version == null || version <= 0) return null
        return ViewerChip(version, firstLine(change).ifEmpty { null })
    }

    /**
     * Only "tested" and "failed", in any case, are recognized; a tested result with a non-empty
     * first line of how becomes Said, otherwise plain Tested, and anything else, null included,
     * reads as NotTested.
     */
    fun tested(tested: WorkTested?): ViewerTestLine = when (tested?.state?.lowercase()) {
        "tested" -> firstLine(tested?.how).ifEmpty { null }?.let { ViewerTestLine.Said(it) } ?: ViewerTestLine.Tested
        "failed" -> ViewerTestLine.Failed
        else -> ViewerTestLine.NotTested
    }

    /**
     * A non-blank why always wins; the trimmed how is offered only for a failed test, and blank
     * text gives null.
     */
    fun testedHint(tested: WorkTested?): String? {
        val why = tested?.why.orEmpty().trim()
        if (why.isNotEmpty()) return why
        return if (tested?.state?.lowercase() == "failed") tested?.how.orEmpty().trim().ifEmpty { null } else null
    }

    fun hasFilm(tested: WorkTested?): Boolean = tested?.film == true

    /**
     * A title that is only whitespace falls back to naming the kind.
     */
    fun title(output: WorkOutput): ViewerTitle {
        val name = output.title.orEmpty().trim()
        return if (name.isEmpty()) ViewerTitle.Kind(ViewerKind.of(output.kind)) else ViewerTitle.Said(name)
    }

    internal fun firstLine(text: String?): String =
        text.orEmpty().trim().split(*charArrayOf()).firstOrNull { it.isNotEmpty() } ?: ""

    /**
     * Adds items in a fixed order: the share toggle, one OpenOn per entry from macs, OpenIn,
     * WatchTest, Install and PutAway. Share shows when there is no shared url, StopSharing
     * otherwise. For WatchTest the version's test result is preferred over the output's.
     */
    fun menu(
        output: WorkOutput,
        version: WorkVersion? = null,
        computers: List<JoinedComputer>,
        folderFile: OutputFile? = null,
    ): List<MenuItem> {
        val items = mutableListOf<MenuItem>()
        val shared = output.shared?.url
        items += if (shared.isNullOrEmpty()) MenuItem.Share else MenuItem.StopSharing
        for (mac in macs(computers)) items += MenuItem.OpenOn(mac.first, mac.second)
        // OpenIn also appears for a folder file, but like handsOverFile it is withheld when the
        // version is marked not kept.
        if (handsOverFile(output, version) || (folderFile != null && !(version?.kept == false))) items += MenuItem.OpenIn
        if (hasFilm(version?.tested ?: output.tested)) items += MenuItem.WatchTest
        // Install is added only for iOS app outputs whose link passes the https check in install.
        if (ViewerKind.of(output.kind) == ViewerKind.IosApp) install(output.open?.install)?.let { items += MenuItem.Install(it) }
        if (WorkDraft.isPending(output)) items += MenuItem.PutAway
        return items
    }

    /** The [menu] without its Install item. */
    fun menuOnAndroid(
        output: WorkOutput,
        version: WorkVersion? = null,
        computers: List<JoinedComputer>,
        folderFile: OutputFile? = null,
    ): List<MenuItem> = menu(output, version, computers, folderFile).filterNot { it is MenuItem.Install }

    /**
     * Missing and Gone faults read as no longer here; a null error is treated like an unreachable
     * one; any other throwable reads as did not open.
     */
    fun unfetched(error: Throwable?): ViewerSentence = when (error) {
        is OutputFault.Missing, is OutputFault.Gone -> ViewerSentence.NoLongerHere
        null, is OutputFault.Unreachable -> ViewerSentence.NotAnswering
        else -> ViewerSentence.DidNotOpen
    }

    /**
     * Keeps the trimmed link only when it parses as a URI with an https scheme in any case and a
     * non-empty host; an http link or text that fails to parse gives null.
     */
    fun install(raw: String?): String? {
        val s = raw?.trim() ?: return null
        return try {
            val u = URI(s)
            if (u.scheme?.lowercase() == "https" && !u.host.isNullOrEmpty()) s else null
        } catch (_: Exception) {
            null
        }
    }

    /**
     * Keeps computers that are reachable and not appliances, in input order, pairing each name
     * with WorkPeek.machineName of that name.
     */
    fun macs(computers: List<JoinedComputer>): List<Pair<String, String>> =
        computers.filter { it.reachable && !it.isAppliance }.map { it.name to WorkPeek.machineName(it.name) }

    /**
     * Counts notes on the given output whose state is "tray", with a null state counted as tray.
     */
    fun trayCount(output: String, notes: Map<String, WorkNote>): Int =
        notes.values.count { it.output == output && (it.state ?: "tray") == "tray" }

    enum class Mic { Dictate, Voice, Unavailable }

    /**
     * An open voice session wins over everything; dictation is offered only when it is available
     * and marking is allowed.
     */
    fun mic(voiceOpen: Boolean, dictationAvailable: Boolean, marks: Boolean = true): Mic = when {
        voiceOpen -> Mic.Voice
        dictationAvailable && marks -> Mic.Dictate
        else -> Mic.Unavailable
    }

    /**
     * A pinned version always wins. An asked version is used when it is positive and not above the
     * newest, and a null newest accepts any positive ask. Otherwise newest is used. E.g. asked 5
     * with newest 3 gives 3; asked 2 with newest 3 gives 2.
     */
    fun shown(asked: Int?, newest: Int?, pinned: Int?): Int? {
        pinned?.let { return it }
        if (asked != null && asked > 0 && asked <= (newest ?: asked)) return asked
        return newest
    }

    /**
     * Reloads only while following the newest and not marking, and only when newest is strictly
     * above the one on screen; onScreen 3 with newest 4 reloads, and a null on either side never
     * does.
     */
    fun reloads(onScreen: Int?, newest: Int?, followingNewest: Boolean, marking: Boolean): Boolean =
        followingNewest && !marking && onScreen != null && newest != null && newest > onScreen

    /**
     * Redraws when both numbers are known and differ, but never while marking.
     */
    fun redraws(drawn: Int?, shown: Int?, marking: Boolean): Boolean =
        !marking && drawn != null && shown != null && drawn != shown

    /**
     * When open with an output, reports its job, id, kind, the given version and anchor, with
     * marking sent as true or left null rather than false; otherwise only the closed flag and the
     * time.
     */
    fun viewing(
        open: Boolean,
        output: WorkOutput?,
        version: Int?,
        marking: Boolean,
        anchor: WorkAnchor? = null,
        at: Long,
    ): WorkViewing {
        if (open && output != null) {
            return WorkViewing(true, output.job, output.id, version, output.kind, if (marking) true else null, anchor, at)
        }
        return WorkViewing(false, at = at)
    }

    /**
     * label stays null for the built-in rows and is set only for a booking's own lines.
     */
    data class Row(val id: String, val label: String?, val value: String)

    /**
     * Adds recipients, subject, cc and from in that order, each passed through IntentShown.shown
     * with false and trimmed, and skips any that end up empty.
     */
    fun mailRows(m: WorkMessage): List<Row> {
        val rows = mutableListOf<Row>()
        fun add(id: String, value: String?) {
            val v = IntentShown.shown(value.orEmpty(), false).trim()
            if (v.isNotEmpty()) rows += Row(id, null, v)
        }
        add("", (m.to ?: emptyList()).joinToString(", "))
        /**
         * Subject is shown for email and for a message with no channel, matching isEmail's
         * default.
         */
        if (m.channel?.lowercase() == "email" || m.channel == null) add("subject", m.subject)
        add("cc", (m.cc ?: emptyList()).joinToString(", "))
        add("from", m.from)
        return rows
    }

    /**
     * A null channel counts as email.
     */
    fun isEmail(m: WorkMessage): Boolean = (m.channel?.lowercase() ?: "email") == "email"

    fun mailBody(m: WorkMessage): String = IntentShown.shown(m.body.orEmpty()).trim(*charArrayOf())

    /**
     * The caller's size text is joined straight onto the name, and only for a positive byte count.
     */
    fun attachment(a: WorkAttached, size: (Long) -> String): String {
        val name = IntentShown.shown(a.name.orEmpty(), false)
        val bytes = a.bytes
        return if (bytes != null && bytes > 0) "$name${size(bytes)}" else name
    }

    /**
     * The built-in when, where, price and cancel rows come first, each skipped when a custom line
     * has the same id so nothing shows twice. Custom lines follow in their own order, labelled by
     * label or else by id, with blank values dropped.
     */
    fun bookingRows(
        b: WorkBooking,
        locale: Locale = Locale.getDefault(),
        zone: ZoneId = ZoneId.systemDefault(),
        pattern: (Locale) -> String = ::fallbackPattern,
    ): List<Row> {
        val rows = mutableListOf<Row>()
        val seen = (b.lines ?: emptyList()).map { it.id }.toSet()
        // If bookingWhen cannot format the time it gives null and the when row is left out.
        if ("when" !in seen) b.`when`?.let { w -> bookingWhen(w, locale, zone, pattern)?.let { rows += Row("when", null, it) } }
        if ("where" !in seen) b.where?.trim()?.ifEmpty { null }?.let { rows += Row("where", null, it) }
        if ("price" !in seen) b.price?.let { p -> price(p, locale)?.let { rows += Row("price", null, it) } }
        if ("cancel" !in seen) b.cancel?.trim()?.ifEmpty { null }?.let { rows += Row("cancel", null, it) }
        for (field in b.lines ?: emptyList()) {
            val value = field.value.orEmpty().trim()
            val label = (field.label ?: field.id).trim()
            if (value.isEmpty()) continue
            rows += Row(field.id, label, value)
        }
        return rows
    }

    private fun fallbackPattern(locale: Locale): String {
        if (locale.language == "") return ""
        return ""
    }

    /**
     * Parses an ISO offset date-time, moves it to the given zone and formats it with the pattern
     * chosen for the locale; text that fails to parse gives null.
     */
    fun bookingWhen(
        raw: String,
        locale: Locale = Locale.getDefault(),
        zone: ZoneId = ZoneId.systemDefault(),
        pattern: (Locale) -> String = ::fallbackPattern,
    ): String? {
        if (!Regex("").matches(raw)) return null
        val instant = try {
            OffsetDateTime.parse(raw, DateTimeFormatter.ISO_OFFSET_DATE_TIME)
        } catch (_: Exception) {
            return null
        }
        val formatter = DateTimeFormatter.ofPattern(pattern(locale), locale)
        return formatter.format(instant.atZoneSameInstant(zone))
    }

    /**
     * The value is parsed as a BigDecimal, so non-numeric text gives null rather than zero.
     */
    fun price(amount: WorkAmount, locale: Locale = Locale.getDefault()): String? {
        val text = amount.value?.trim() ?: return null
        val value = try {
            BigDecimal(text)
        } catch (_: Exception) {
            return null
        }
        // Only a known three-letter currency code gets a currency formatter; anything else is
        // shown as a plain number with two decimals.
        val code = amount.currency?.trim()
        val formatter: NumberFormat
        val currency = if (code != null && code.length == 3) {
            try {
                // Uppercasing lets a lowercase code such as "eur" resolve.
                Currency.getInstance(code.uppercase())
            } catch (_: Exception) {
                null
            }
        } else {
            null
        }
        if (currency != null) {
            formatter = NumberFormat.getCurrencyInstance(locale)
            formatter.currency = currency
        } else {
            formatter = NumberFormat.getNumberInstance(locale)
            formatter.minimumFractionDigits = 2
            formatter.maximumFractionDigits = 2
        }
        return formatter.format(value)
    }

    /**
     * Splits each line at . ! or ? when followed by a space, a closing quote or the line's end,
     * keeping the text after the last stop as its own entry. Blank lines become one "" separator,
     * runs of them collapse, and separators at either end are removed. E.g. "Hi.\n\n\nOk" gives
     * "Hi.", "", "Ok".
     */
    fun sentences(body: String): List<String> {
        val trim = { s: String -> s.trim(*charArrayOf()) }
        val out = mutableListOf<String>()
        for (line in body.split("\n")) {
            val stripped = trim(line)
            if (stripped.isEmpty()) {
                if (out.lastOrNull() != "") out += ""
                continue
            }
            val sb = StringBuilder()
            var i = 0
            while (i < stripped.length) {
                val c = stripped[i]
                sb.append(c)
                val isStop = c == '.' || c == '!' || c == '?'
                // Past the end counts as a space, so a stop at the end of a line closes the
                // sentence.
                val next = if (i + 1 < stripped.length) stripped[i + 1] else ' '
                // A stop followed by a space or a closing quote ends a sentence.
                if (isStop && (next == ' ' || next == '"' || next == '\u201D')) {
                    // Keep the quote that follows the stop with this sentence rather than the next.
                    if (next != ' ') {
                        sb.append(next)
                        i += 1
                    }
                    out += trim(sb.toString())
                    sb.setLength(0)
                }
                i += 1
            }
            val tail = trim(sb.toString())
            if (tail.isNotEmpty()) out += tail
        }
        while (out.lastOrNull() == "") out.removeAt(out.size - 1)
        while (out.firstOrNull() == "") out.removeAt(0)
        return out
    }

    sealed class MenuItem {
        data object Share : MenuItem()
        data object StopSharing : MenuItem()
        /**
         * machine and name come from the pairs built by macs.
         */
        data class OpenOn(val machine: String, val name: String) : MenuItem()
        data object OpenIn : MenuItem()
        data object WatchTest : MenuItem()
        data class Install(val link: String) : MenuItem()
        data object PutAway : MenuItem()
    }

    sealed class VersionLine {
        data class WentBack(val from: Int) : VersionLine()
        data class Change(val text: String) : VersionLine()
    }

    /**
     * Real versions come back newest first by n. With none, the output's own version, change,
     * time, size, test result and picture make a single entry, or the list is empty when the
     * output has no version number.
     */
    fun versionList(output: WorkOutput, versions: List<WorkVersion>): List<WorkVersion> {
        if (versions.isNotEmpty()) return versions.sortedByDescending { it.n }
        val n = output.version
        return if (n != null) {
            listOf(
                WorkVersion(
                    output.id,
                    n,
                    output.change,
                    null,
                    output.madeAt,
                    output.size,
                    null,
                    true,
                    null,
                    output.tested,
                    output.picture,
                ),
            )
        } else {
            emptyList()
        }
    }

    /**
     * A positive from marks a version that went back to an earlier one; otherwise the first line
     * of the change is shown.
     */
    fun versionLine(v: WorkVersion): VersionLine =
        if (v.from != null && v.from > 0) VersionLine.WentBack(v.from) else VersionLine.Change(firstLine(v.change))

    /**
     * The right side is the shown version if it is listed, else the newest; the left is the
     * nearest older one, or the next newer when right is the oldest. E.g. versions 1, 3, 4: shown
     * 3 gives 1 to 3, while shown 1 gives 1 to 3 as well. Fewer than two distinct numbers give
     * null.
     */
    fun comparePair(shown: Int?, versions: List<Int>): Pair<Int, Int>? {
        val sorted = versions.toSet().sorted()
        if (sorted.size < 2) return null
        val right = if (shown != null && shown in sorted) shown else sorted.last()
        sorted.lastOrNull { it < right }?.let { return it to right }
        return right to sorted.first { it > right }
    }

    /**
     * Only exactly two distinct picks give a pair, in ascending order; duplicates collapse, so [4,
     * 4] gives null.
     */
    fun ordered(picks: List<Int>): Pair<Int, Int>? {
        val set = picks.toSet().sorted()
        return if (set.size == 2) set[0] to set[1] else null
    }
}
