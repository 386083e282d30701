/*
 * Holds the pure rules behind the single-pane reader, with no state of its own. Page traffic
 * arrives as strings: `bridged` unwraps the envelope that `pageScript` builds, `orientation` reads
 * its body, and `trusts` and `pageLoad` judge senders and navigations against the previewed
 * origin. Marks become `WorkAnchor`s through the anchor builders, which call the reducers (`rect`,
 * `clamp`, `rounded`, `nearest`, `prefix`) so every coordinate is normalized and rounded the same
 * way. Wire acts wrap notes and outputs for the host, and the notebook reducers (`tray`,
 * `needsPicture`, `place`, `spot`, `quoted`) turn stored notes back into display text.
 */
package glass.relay.bridge.viewer

import glass.relay.bridge.attach.Attachment
import glass.relay.bridge.attach.AttachmentKind
import glass.relay.bridge.work.WorkAct
import glass.relay.bridge.work.WorkAnchor
import glass.relay.bridge.work.WorkNote
import glass.relay.bridge.work.WorkRect
import glass.relay.bridge.work.WorkSize
import glass.relay.bridge.work.WorkViewing
import java.net.URI
import java.text.BreakIterator
import java.util.Locale
import kotlin.math.abs
import kotlin.math.floor
import org.json.JSONException
import org.json.JSONObject

/**
 * The single-pane reader's pure rules.
 */
object ViewerNotes {

    /**
     * Freeze and thaw, like the mark and touch scripts below, are window messages tagged with a
     * `relay` field; they do no work by themselves and rely on a page-side listener.
     */
    const val FREEZE_SCRIPT = "window.postMessage({relay:\"freeze\"},\"*\");"
    /**
     * These two handler names are the only ones `bridged` accepts, and `pageScript` installs stubs
     * under the same names, so both sides must change together.
     */
    const val MARK_HANDLER = "relayMark"
    /**
     * Must match the `window.__relayPhone` global that `pageScript` reads; when that global is
     * absent the script returns early and installs nothing.
     */
    const val PHONE_DOOR = "__relayPhone"
    const val SNAPSHOT_SIDE = 1600
    /**
     * The fraction of the shorter screen side that `tapArea` uses as its square's side.
     */
    const val TAP_SIDE = 0.12
    const val THAW_SCRIPT = "window.postMessage({relay:\"thaw\"},\"*\");"
    const val VIEW_HANDLER = "relayView"

    // The page-world stand-in for the WebKit message handlers, posting through the
    // phone door, plus orientation locks rerouted to the view handler.
    val pageScript: String =
        "(function(){try{var d=window.__relayPhone;if(!d)return;var h=function(n){return{postMessage:function(m){try{d.postMessage(JSON.stringify({handler:n,body:m}));}catch(e){}}};};window.webkit=window.webkit||{};window.webkit.messageHandlers=window.webkit.messageHandlers||{};window.webkit.messageHandlers.relayMark=h(\"relayMark\");window.webkit.messageHandlers.relayView=h(\"relayView\");}catch(e){}})();(function(){try{var ask=function(w){try{window.webkit.messageHandlers.relayView.postMessage({relay:\"orientation\",value:String(w)});}catch(e){}return Promise.resolve();};var own={value:ask,configurable:true,writable:true};if(window.ScreenOrientation&&window.ScreenOrientation.prototype){try{Object.defineProperty(window.ScreenOrientation.prototype,\"lock\",own);}catch(e){}}var o=window.screen&&window.screen.orientation;if(o){try{Object.defineProperty(o,\"lock\",own);}catch(e){}}}catch(e){}})();"

    /**
     * Builds `on:true` or `on:false` literally, so the page receives a real boolean rather than a
     * string.
     */
    fun markScript(on: Boolean): String =
        "window.postMessage({relay:\"mark\",on:${if (on) "true" else "false"}},\"*\");"

    /** Marking on freezes the page (a game keeps its own touch); marking off thaws it. */
    fun markingScripts(on: Boolean, game: Boolean): List<String> =
        if (on) listOf(markScript(!game), FREEZE_SCRIPT)
        else listOf(markScript(false), THAW_SCRIPT)

    /**
     * Same message shape as `markScript`, under the `touch` tag.
     */
    fun touchScript(on: Boolean): String =
        "window.postMessage({relay:\"touch\",on:${if (on) "true" else "false"}},\"*\");"

    /** Whether a page message comes from the main frame of the previewed origin:
     *  same scheme, host and port, a missing port read as the scheme's default. */
    fun trusts(sender: Sender, preview: String): Boolean {
        // An unparsable preview address, or one with no scheme or host, rejects every sender.
        val page = uri(preview) ?: return false
        val scheme = page.scheme?.lowercase() ?: return false
        val host = page.host?.lowercase() ?: return false
        if (!sender.mainFrame) return false
        if (sender.scheme.lowercase() != scheme) return false
        if (sender.host.lowercase() != host) return false
        // Only http and https get default ports; any other scheme with no port yields null on both
        // sides, and null equals null, so two portless custom-scheme origins match.
        fun defaulted(actual: Int?, name: String): Int? = when (actual) {
            null -> if (name == "https") 443 else if (name == "http") 80 else null
            else -> actual
        }
        val port = sender.port.takeIf { it != 0 }
        return defaulted(port, sender.scheme.lowercase()) == defaulted(
            page.port.takeIf { it >= 0 },
            scheme
        )
    }

    /** The verdict on a navigation: [Load] stays in this tab; [Open] is a foreign
     *  address the user tapped, opened outside this tab; [Refuse] is everything
     *  else. */
    enum class PageLoad { Load, Open, Refuse }

    /** The load gate: an unreadable address is refused; blob, data and about
     *  load; subframes load; a main-frame address loads only on the origin's
     *  scheme, host and port, and otherwise opens outside when tapped. */
    fun pageLoad(url: String, origin: String, mainFrame: Boolean, tapped: Boolean): PageLoad {
        // An address that `URI` cannot parse is refused before any scheme check.
        val link = uri(url) ?: return PageLoad.Refuse
        val target = link.scheme?.lowercase()
        return when {
            // These schemes load in any frame, whether or not the tap flag is set.
            target == "blob" || target == "data" || target == "about" -> PageLoad.Load
            !mainFrame -> PageLoad.Load
            else -> {
                val host = link.host
                // Ports are compared as parsed, with no default filled in, so an explicit `:443`
                // and an address with no port do not count as the same origin here.
                val inside = uri(origin)?.let {
                    link.scheme?.lowercase() == it.scheme?.lowercase() &&
                        host?.lowercase() == it.host?.lowercase() && link.port == it.port
                } ?: false
                when {
                    inside -> PageLoad.Load
                    // Only a tapped main-frame navigation can escape the tab; an untapped foreign
                    // address is refused outright.
                    tapped -> PageLoad.Open
                    else -> PageLoad.Refuse
                }
            }
        }
    }

    /**
     * Every parse failure becomes null, so callers treat malformed input as absent instead of
     * catching exceptions.
     */
    private fun uri(s: String): URI? = try {
        // Surrounding whitespace is trimmed before parsing.
        URI(s.trim())
    } catch (e: Exception) {
        null
    }

    /** A bridged message's handler name and body when it addresses either Relay
     *  handler, null for anything foreign or unreadable. */
    fun bridged(message: String?): Pair<String, Any?>? {
        // A null message returns null inside the try, and any JSON parse failure also returns
        // null.
        val object_ = try {
            JSONObject(message ?: return null)
        } catch (e: Exception) { return null }
        // A handler that is missing or is not a string drops the message.
        val handler = object_.opt("handler") as? String ?: return null
        if (handler != MARK_HANDLER && handler != VIEW_HANDLER) return null
        // The body stays untyped, so a missing body gives a null second value; `orientation` does
        // the narrowing.
        return handler to object_.opt("body")
    }

    /** A page's orientation request: `true` for any `landscape*` value, `false`
     *  for `portrait*` or `"natural"`, `null` for anything else. */
    fun orientation(body: Any?): Boolean? {
        // Only the `{relay:"orientation", value}` object posted by the rerouted `lock` in
        // `pageScript` is recognized.
        val message = body as? JSONObject ?: return null
        if (message.opt("relay") != "orientation") return null
        val value = (message.opt("value") as? String)?.lowercase()
        return when {
            // The value is lowercased first, so `landscape-primary` gives true,
            // `PORTRAIT-secondary` gives false, and `any` gives null.
            value?.startsWith("landscape") == true -> true
            value?.startsWith("portrait") == true || value == "natural" -> false
            else -> null
        }
    }

    /**
     * Copies the pick's rect, viewport, selector, path and text unchanged, without clamping or
     * rounding.
     */
    fun element(pick: MarkPick): WorkAnchor =
        WorkAnchor(
            "element", rect = pick.rect, viewport = pick.viewport,
            selector = pick.selector, path = pick.path, text = pick.text,
        )

    /** A free-handed area anchor from a stroke; null when the stroke names no
     *  area. */
    fun area(stroke: List<MarkPoint>, size: WorkSize, path: String? = null, at: Double? = null): WorkAnchor? =
        rect(stroke, size)?.let { u ->
            WorkAnchor(
                "area", rect = u, viewport = viewport(size),
                path = path, at = at,
            )
        }

    /** A tap's anchor: the small area around the touch — 12% of the shorter
     *  screen side, centered on the point. */
    fun tapArea(point: MarkPoint, size: WorkSize, path: String? = null): WorkAnchor? =
        if (size.w <= 0 || size.h <= 0) null
        else {
            // Example: a 1000×500 frame gives side 60; a tap at (100,100) spans 70–130 on both
            // axes, which `rect` turns into x 0.07, y 0.14, w 0.06, h 0.12. A tap near an edge is
            // clipped by `clamp`.
            val side = minOf(size.w.toDouble(), size.h.toDouble()) * TAP_SIDE
            area(
                listOf(
                    MarkPoint(point.x - side / 2, point.y - side / 2),
                    MarkPoint(point.x + side / 2, point.y + side / 2),
                ),
                size, path,
            )
        }

    /**
     * The viewport rides only when both a rect and a size are given; a page below 1 becomes 1;
     * text is trimmed and cut to 1000 clusters.
     */
    fun page(page: Int, text: String? = null, rect: WorkRect? = null, size: WorkSize? = null): WorkAnchor =
        WorkAnchor(
            "page", rect = rect, viewport = rect?.takeIf { size != null }
                ?.let { size?.let { s -> viewport(s) } },
            text = text?.let { trimmedSentence(it) }, page = maxOf(1, page),
        )

    /**
     * Same viewport rule as `page`; slide numbers below 1 become 1.
     */
    fun slide(slide: Int, rect: WorkRect? = null, size: WorkSize? = null): WorkAnchor =
        WorkAnchor(
            "slide", rect = rect, viewport = rect?.takeIf { size != null }
                ?.let { size?.let { s -> viewport(s) } },
            slide = maxOf(1, slide),
        )

    /** The selection on the sheet, as a range anchor: its A1 reference (the bare
     *  cell name for a single cell) and its contents as tab-separated rows.
     *  Coordinates are zero-based; a reversed pair normalizes. */
    fun cells(sheet: String?, from: Cell, to: Cell, rows: List<List<String>>): WorkAnchor {
        // Sorting each axis separately makes both pick orders give the same range; for example
        // (row 2, col 3) to (0, 1) gives B1:D3.
        val top = minOf(from.row, to.row)
        val bottom = maxOf(from.row, to.row)
        val left = minOf(from.column, to.column)
        val right = maxOf(from.column, to.column)
        // A single cell gets no `:` part, so (0,0) to (0,0) is just `A1`.
        val range = Cell(top, left).name +
            if (top == bottom && left == right) "" else ":" + Cell(bottom, right).name
        // Rows or cells missing from `rows` come out as empty strings, so every line still has
        // right − left + 1 fields.
        val content = (top..bottom).map { row ->
            val cells = rows.getOrElse(row) { emptyList() }
            (left..right).map { cells.getOrElse(it) { "" } }.joinToString("\t")
        }.joinToString("\n")
        // The sheet is passed through as given, even when it is null or empty.
        return WorkAnchor(
            "cells", sheet = sheet, range = range, text = content,
        )
    }

    /** A video frame's anchor: [seconds] rounds to tenths; a region carries its
     *  viewport only when both are known. */
    fun time(seconds: Double, rect: WorkRect? = null, size: WorkSize? = null): WorkAnchor =
        WorkAnchor(
            "time", rect = rect, viewport = rect?.takeIf { size != null }
                ?.let { size?.let { s -> viewport(s) } },
            at = rounded(seconds),
        )

    /** A recording's line anchor: where it was said and where it ended, to the
     *  tenth, and the text said there, trimmed like a quote. */
    fun audio(at: Double, end: Double?, text: String?): WorkAnchor =
        WorkAnchor(
            "time", at = rounded(at), end = end?.let(ViewerNotes::rounded),
            text = text?.let(ViewerNotes::trimmedSentence),
        )

    /** A transcript sentence circled as text without place. */
    fun sentence(text: String): WorkAnchor =
        WorkAnchor("sentence", text = text)

    /** A keyed-data viewer's field anchor: the field holds the id; the old value
     *  rides as `text`. */
    fun field(id: String, old: String?): WorkAnchor =
        WorkAnchor("field", text = old, field = id)

    /** A source-file line anchor: the file keeps its full path, the line is at
     *  least 1, and an end line rides only when it lies past the start. */
    fun line(file: String, line: Int, endLine: Int? = null, text: String?): WorkAnchor =
        WorkAnchor(
            "line", file = file, line = maxOf(1, line),
            endLine = endLine?.takeIf { it > line },
            text = text,
        )

    /** A whole-screen anchor: a region if one was given, with the page when
     *  known. */
    fun screen(rect: WorkRect?, size: WorkSize?, page: Int? = null): WorkAnchor =
        WorkAnchor(
            "screen", rect = rect, viewport = size?.let { viewport(it) },
            page = page?.let { maxOf(1, it) },
        )

    /** The anchor for the whole of what a player shows, where nothing was marked. */
    fun whole(player: ViewerPlayer, place: ViewerPlace, size: WorkSize): WorkAnchor {
        // The full frame in normalized units, shared by the area case and the screen case.
        val rect = WorkRect(0.0, 0.0, 1.0, 1.0)
        return when (player) {
            is ViewerPlayer.Web, ViewerPlayer.Game, is ViewerPlayer.Pad, ViewerPlayer.Picture ->
                WorkAnchor(
                    "area", rect = rect, viewport = viewport(size), path = place.path,
                    at = if (player == ViewerPlayer.Game) place.time?.let { rounded(it) } else null,
                )
            // Without a known time, the anchor falls back to 0 seconds, which `clock` later shows
            // as 0:00.
            ViewerPlayer.Video -> time(place.time ?: 0.0)
            // A recording prefers its current transcript line with start, end and text, and falls
            // back to a bare time anchor only when there is none.
            ViewerPlayer.Audio ->
                place.line?.let { audio(it.at, it.end, it.text) } ?: time(place.time ?: 0.0)
            // A missing page or slide defaults to 1, matching the floor applied inside `page` and
            // `slide`.
            ViewerPlayer.Pdf -> page(place.page ?: 1)
            ViewerPlayer.Slides -> slide(place.slide ?: 1)
            // These players all anchor as a whole screen over the full rect, carrying the page
            // when the place has one.
            ViewerPlayer.Sheet, is ViewerPlayer.Mail, is ViewerPlayer.Booking, ViewerPlayer.QuickLook,
            ViewerPlayer.Code, ViewerPlayer.Changes, ViewerPlayer.Folder, ViewerPlayer.Gone ->
                screen(rect, size, place.page)
        }
    }

    // MARK: Reducers

    /** A stroke as a normalized box: both frame sides must be positive, a
     *  single point names no area, and a drag under 2% of the frame on both
     *  axes is no area either. */
    fun rect(stroke: List<MarkPoint>, size: WorkSize): WorkRect? =
        if (size.w <= 0 || size.h <= 0 || stroke.size < 2) null
        else {
            // The box is the stroke's bounding box, so the order of points and any loops inside
            // the stroke do not matter.
            val lx = stroke.minOf(MarkPoint::x); val hx = stroke.maxOf(MarkPoint::x)
            val ly = stroke.minOf(MarkPoint::y); val hy = stroke.maxOf(MarkPoint::y)
            // An area is dropped only when both spans are under 2%, so a thin horizontal drag
            // across the page still counts. On a 1000-pixel-wide frame a 15-pixel drag is 0.015 of
            // the width.
            if ((hx - lx) / size.w < .02 && (hy - ly) / size.h < .02) null
            else clamp(WorkRect(lx / size.w, ly / size.h, (hx - lx) / size.w, (hy - ly) / size.h))
        }

    // MARK: Model arithmetic

    /** A normalized rect kept within the frame, rounded to thousandths. */
    fun clamp(r: WorkRect): WorkRect {
        // Example: 0.12345 → 123.45 → 123 → 0.123, and 0.0005 rounds up to 0.001 because `nearest`
        // rounds half away from zero.
        fun round3(v: Double): Double = nearest(v * 1000) / 1000
        // The origin is clamped first, because the width and height caps depend on it: x 0.95 with
        // w 0.2 leaves w 0.05.
        val ox = r.x.coerceIn(0.0, 1.0)
        val oy = r.y.coerceIn(0.0, 1.0)
        return WorkRect(
            round3(ox), round3(oy),
            round3(r.w.coerceAtLeast(0.0).coerceAtMost(1 - ox)),
            round3(r.h.coerceAtLeast(0.0).coerceAtMost(1 - oy)),
        )
    }

    /**
     * `!(abs(v) <= MAX_VALUE)` is true for NaN and for infinities, since NaN fails every
     * comparison, so any non-finite input yields null instead of a poisoned rect.
     */
    fun fractions(left: Double, top: Double, width: Double, height: Double, size: WorkSize): WorkRect? =
        if (size.w <= 0 || size.h <= 0 || !(abs(left) <= Double.MAX_VALUE) ||
            !(abs(top) <= Double.MAX_VALUE) || !(abs(width) <= Double.MAX_VALUE) ||
            !(abs(height) <= Double.MAX_VALUE)) null
        else clamp(WorkRect(left / size.w, top / size.h, width / size.w, height / size.h))

    /**
     * Converts the rect's center back to pixels; for example, rect (0.1, 0.2, 0.4, 0.2) on
     * 1000×500 gives (300, 200). Anchors without a rect have no pin.
     */
    fun pin(anchor: WorkAnchor, size: WorkSize): MarkPoint? =
        anchor.rect?.let { r ->
            MarkPoint((r.x + r.w / 2) * size.w, (r.y + r.h / 2) * size.h)
        }

    /**
     * Rounds the frame size to whole pixels, half away from zero.
     */
    internal fun viewport(size: WorkSize): WorkSize =
        WorkSize(nearest(size.w), nearest(size.h))

    /**
     * Negative times become 0 before rounding to tenths; for example, 12.34 → 123.4 → 123 → 12.3,
     * and 12.35 → 12.4.
     */
    fun rounded(s: Double): Double =
        nearest(maxOf(0.0, s) * 10) / 10

    /** Rounds half away from zero. (`round` on Double rounds half to even.) */
    internal fun nearest(v: Double): Double =
        if (v >= 0) floor(v + .5) else -floor(-v + .5)

    /**
     * Trims surrounding whitespace and then keeps at most 1000 character clusters.
     */
    internal fun trimmedSentence(s: String): String =
        prefix(s.trim(), 1000)

    /** The first `n` grapheme clusters, so a surrogate pair is never split. */
    internal fun prefix(s: String, n: Int): String {
        // The character instance steps over whole user-perceived characters, so `n` counts what a
        // reader sees, not UTF-16 units.
        val clusters = BreakIterator.getCharacterInstance()
        clusters.setText(s)
        var end = 0
        repeat(n) {
            val next = clusters.next()
            // When the text has fewer than `n` clusters, the whole string is returned unchanged.
            if (next == BreakIterator.DONE) return s
            end = next
        }
        return s.substring(0, end)
    }

    /** A zero-based column index as its spreadsheet name (0 → A, 25 → Z, 26 →
     *  AA — bijective base 26). */
    fun column(index: Int): String {
        // Negative indices are treated as 0. The +1 shifts into a one-based count so the digit
        // loop has no zero digit.
        var n = maxOf(0, index) + 1
        return buildString {
            while (n > 0) {
                // Subtracting 1 before each digit is what makes the base bijective: index 27 gives
                // n 28, then digit 1 ('B'), then n 1, then digit 0 ('A'), so the result is "AB".
                n -= 1
                insert(0, ('A' + n % 26))
                n /= 26
            }
        }
    }

    /**
     * Coordinates are zero-based and negative ones clamp to 0, so `Cell(-1, -1)` equals `Cell(0,
     * 0)` and is named A1.
     */
    class Cell(row: Int, column: Int) {
        val row: Int = maxOf(0, row)
        val column: Int = maxOf(0, column)
        /**
         * Recomputed on every read; rows are shown one-based, so row 0, column 2 is C1.
         */
        val name: String get() = ViewerNotes.column(column) + (row + 1)
        override fun equals(other: Any?) =
            other is Cell && other.row == row && other.column == column
        /**
         * Agrees with `equals`, because both use only the clamped row and column.
         */
        override fun hashCode() = row * 31 + column
        override fun toString() = name
    }

    /**
     * The page sender as the platform reports it; a port of 0 is treated as missing by `trusts`.
     */
    data class Sender(val mainFrame: Boolean, val scheme: String, val host: String, val port: Int)

    /** A clock: whole seconds, hours up only when the call reaches them. */
    fun clock(seconds: Double): String {
        /**
         * Fractions are dropped rather than rounded, and negative input gives 0:00.
         */
        val total = maxOf(0.0, floor(seconds)).toInt()
        val h = total / 3600; val m = total % 3600 / 60; val s = total % 60
        /**
         * Example: 3725.9 gives "1:02:05" and 65 gives "1:05"; `Locale.ROOT` keeps the digits
         * ASCII whatever the device locale is.
         */
        return if (h > 0) "%d:%02d:%02d".format(Locale.ROOT, h, m, s) else "%d:%02d".format(Locale.ROOT, m, s)
    }

    /** The journal name for a mark; an unknown kind folds to "screen". */
    fun journalName(anchor: WorkAnchor): String =
        if (anchor.kind in listOf(
                "element", "area", "page", "slide",
                "cells", "time", "sentence", "field",
                "line", "screen",
            )
        ) anchor.kind else "screen"

    // MARK: The wire acts — every act stamps itself "phone"

    fun add(note: WorkNote): WorkAct =
        WorkAct(
            "output.note.add", "phone", output = note.output, version = note.version,
            // The id is left empty for the host to mint.
            note = note.copy(id = ""),
        )

    /**
     * An edit sends the note whole, keeping its id, unlike `add`.
     */
    fun edit(note: WorkNote): WorkAct =
        WorkAct(
            "output.note.edit", "phone", output = note.output, version = note.version,
            note = note,
        )

    /**
     * The removal list always holds exactly one id.
     */
    fun remove(note: String): WorkAct =
        WorkAct(
            "output.note.remove", "phone", notes = listOf(note),
            // No output, no version: the note is named by id alone.
        )

    /** The named notes go in one act; "as is" rides only when set. */
    fun send(output: String, notes: List<String>, asIs: Boolean): WorkAct =
        WorkAct("output.notes.send", "phone", output = output, notes = notes, asIs = if (asIs) true else null)

    /** Restores the given version of the output. */
    fun restore(output: String, version: Int): WorkAct =
        WorkAct("output.restore", "phone", output = output, version = version)

    /**
     * Only the preview act sets a scope, always "private"; the version may be null.
     */
    fun preview(output: String, version: Int?): WorkAct =
        WorkAct("output.preview", "phone", output = output, version = version, scope = "private")

    /**
     * A null version is passed through as is.
     */
    fun share(output: String, version: Int?): WorkAct =
        WorkAct("output.share", "phone", output = output, version = version)

    /**
     * Unsharing names only the output.
     */
    fun unshare(output: String): WorkAct =
        WorkAct("output.unshare", "phone", output = output)

    /**
     * Unlike share and preview, casting needs a concrete version and a target machine.
     */
    fun cast(output: String, version: Int, machine: String): WorkAct =
        WorkAct("output.cast", "phone", output = output, version = version, machine = machine)

    /** Marks the given version of the output as seen. */
    fun seen(output: String, version: Int): WorkAct =
        WorkAct("output.seen", "phone", output = output, version = version)

    /**
     * Wraps the viewing state as is; no output or version is attached.
     */
    fun viewing(viewing: WorkViewing): WorkAct =
        WorkAct("voice.viewing", "phone", viewing = viewing)

    /** A note's picture is an ordinary photo attachment declaration, with
     *  "note" as its purpose. */
    @Throws(JSONException::class)
    fun snapshotDeclaration(id: String, bytes: Int, width: Int?, height: Int?, sha256: String, chunkBytes: Int): JSONObject =
        Attachment(
            id, AttachmentKind.Photo, "note.jpg", "image/jpeg", bytes.toLong(),
            `width`, `height`,
        ).declarePayload(sha256, chunkBytes).put("purpose", "note")

    // MARK: The notebook's reducers

    /** The tray: this output's notes whose state is the tray, oldest first by
     *  capture time (a missing time counts as 0), then by id. */
    fun tray(output: String, notes: Map<String, WorkNote>): List<WorkNote> {
        // A null state counts as the tray. A missing capture time sorts as 0, ahead of every timed
        // note, and the id breaks ties so the order is fixed.
        return notes.values
            .filter { it.output == output && (it.state ?: "tray") == "tray" }
            .sortedWith(compareBy<WorkNote> { it.at ?: 0L }.thenBy { it.id })
    }

    /** A spoken note in the tray with no picture yet, on the given version when
     *  one is named. */
    fun needsPicture(note: WorkNote, output: String, version: Int?): Boolean =
        note.output == output &&
            (note.state ?: "tray") == "tray" &&
            note.spoken == true &&
            note.snapshot.isNullOrEmpty() &&
            (version == null || note.version == version)

    /** Where a note points, ready to set after "on" on the sticker. */
    fun place(anchor: WorkAnchor): NotePlace {
        // The spot is built from the anchor's kind; the file prefix is decided separately below.
        val spot = spot(anchor)
        val file = anchor.file
        return NotePlace(
            // A line names its file in the spot itself, so only the other kinds
            // get the file prefix.
            if (anchor.kind != "line" && !file.isNullOrEmpty()) ViewerFolder.name(file) else null,
            spot,
        )
    }

    /**
     * The kind picks the spot shape, and each field missing from the anchor has a fallback, so the
     * function never fails on a sparse anchor.
     */
    internal fun spot(anchor: WorkAnchor): NoteSpot =
        when (anchor.kind) {
            "element" -> quoted(anchor.text)?.let { NoteSpot.Quoted(it) } ?: NoteSpot.PartOfPage
            "area" -> anchor.at?.let { NoteSpot.AreaAt(clock(it)) } ?: NoteSpot.Area
            "line" ->
                NoteSpot.CodeLine(
                    (anchor.file ?: "").trimEnd('/').substringAfterLast('/'),
                    anchor.line ?: 1,
                )
            "page" -> NoteSpot.Page(anchor.page ?: 1, quoted(anchor.text))
            "time" -> {
                // A range shows only when both ends exist; otherwise only the start shows,
                // defaulting to 0.
                val at = anchor.at
                val end = anchor.end
                if (end != null && at != null) NoteSpot.FromTo(clock(at), clock(end))
                else NoteSpot.At(clock(at ?: 0.0))
            }
            "cells" -> NoteSpot.Cells(anchor.range ?: "", anchor.sheet?.takeIf { it.isNotEmpty() })
            "field" -> anchor.field?.let { NoteSpot.Field(it) } ?: NoteSpot.Line
            "slide" -> NoteSpot.Slide(anchor.slide ?: 1)
            "sentence" -> quoted(anchor.text)?.let { NoteSpot.Quoted(it) } ?: NoteSpot.Sentence
            else -> anchor.page?.let { NoteSpot.Page(it) } ?: NoteSpot.OnScreen
        }

    /** A text's first line in quotation marks, cut to 40 characters; null when
     *  that line is empty. */
    internal fun quoted(text: String?): String? {
        // Only the first line returned by `Viewer.firstLine` is quoted; further lines are dropped.
        val line = Viewer.firstLine(text)
        if (line.isEmpty()) return null
        // A line over 40 clusters keeps 39 plus an ellipsis, so the quoted text is at most 40
        // clusters between the curly quotes.
        return "\u201c" + (if (characters(line) > 40) prefix(line, 39) + "\u2026" else line) + "\u201d"
    }

    /**
     * Counts character clusters the same way `prefix` steps through them, so the 40-cluster test
     * in `quoted` matches the cut it makes.
     */
    private fun characters(s: String): Int {
        val clusters = BreakIterator.getCharacterInstance()
        clusters.setText(s)
        var count = 0
        while (clusters.next() != BreakIterator.DONE) {
            count++
        }
        return count
    }
}
