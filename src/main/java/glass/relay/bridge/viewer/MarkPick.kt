package glass.relay.bridge.viewer

import glass.relay.bridge.work.WorkRect
import glass.relay.bridge.work.WorkSize
import org.json.JSONObject
import kotlin.math.abs

/**
 * One completed element pick, decoded straight off the bridge.
 *
 * `selector` is the only required field. `rect` has already been passed
 * through ViewerNotes.clamp; `viewport` is the size the page reported with
 * the pick.
 *
 * Pure data. Decoding a payload that was not a pick returns null rather than
 * throwing.
 */
data class MarkPick(
    val selector: String,
    val path: String? = null,
    val text: String? = null,
    val rect: WorkRect? = null,
    val viewport: WorkSize? = null,
) {
    companion object {
        /**
         * Build a pick from the decoded body of a bridge message.
         *
         * Null unless `relay == "picked"` and the trimmed selector is not
         * empty. A rect or viewport with a missing or non-numeric value is
         * dropped, as is a viewport that is not positive in both directions.
         * The selector is cut to 500 characters and the text to 200.
         */
        fun decode(body: Any?): MarkPick? {
            val obj = body as? JSONObject ?: return null
            // A missing key or a non-string value never equals "picked".
            if (obj.opt("relay") != "picked") return null
            // The selector is trimmed before the empty check, so one made only of spaces is
            // rejected, and the trimmed form is what gets stored.
            val selector = (obj.opt("selector") as? String)?.trim() ?: return null
            if (selector.isEmpty()) return null
            val rect = (obj.opt("rect") as? JSONObject)?.let {
                val x = number(it.opt("x"))
                val y = number(it.opt("y"))
                val w = number(it.opt("w"))
                val h = number(it.opt("h"))
                // One missing or non-finite coordinate drops the whole rect, never just that
                // field.
                if (x == null || y == null || w == null || h == null) null
                else ViewerNotes.clamp(WorkRect(x, y, w, h))
            }
            val viewport = (obj.opt("viewport") as? JSONObject)?.let {
                val w = number(it.opt("w"))
                val h = number(it.opt("h"))
                // A zero or negative side drops the viewport, e.g. w = 1280, h = 0 gives null.
                if (w == null || h == null || w <= 0 || h <= 0) null else WorkSize(w, h)
            }
            return MarkPick(
                selector = ViewerNotes.prefix(selector, 500),
                path = obj.opt("path") as? String,
                text = (obj.opt("text") as? String)?.let {
                    ViewerNotes.prefix(it, 200)
                },
                rect = rect,
                viewport = viewport,
            )
        }

        /**
         * A JSON number as a Double, or null when the value is not a number
         * or is not finite.
         */
        internal fun number(value: Any?): Double? {
            val n = (value as? Number)?.toDouble() ?: return null
            // NaN fails every comparison and infinities exceed MAX_VALUE, so both come back null,
            // while a finite 1e308 passes.
            return n.takeIf { abs(it) <= Double.MAX_VALUE }
        }
    }
}
