/*
 * Describes a place on a work as a kind plus optional screen geometry, selector or text, page,
 * slide or sheet positions, a start and end, and source lines, and converts it to and from JSON.
 * toJson and read use the same keys.
 */
package glass.relay.bridge.work

import org.json.JSONObject

/** Where on the work something is anchored. kind is required. */
data class WorkAnchor(
    val kind: String,
    val rect: WorkRect? = null,
    val viewport: WorkSize? = null,
    val selector: String? = null,
    val path: String? = null,
    val text: String? = null,
    val page: Int? = null,
    val slide: Int? = null,
    val sheet: String? = null,
    val range: String? = null,
    val at: Double? = null,
    val end: Double? = null,
    val field: String? = null,
    val file: String? = null,
    val line: Int? = null,
    val endLine: Int? = null,
) {
    /**
     * Builds the object through WorkJsonOut's chained put calls and returns its o. Rect and
     * viewport are nested through their own toJson, and endLine is written under end_line.
     */
    fun toJson(): JSONObject = WorkJsonOut()
        .put("kind", kind)
        .put("rect", rect?.toJson())
        .put("viewport", viewport?.toJson())
        .put("selector", selector)
        .put("path", path)
        .put("text", text)
        .put("page", page)
        .put("slide", slide)
        .put("sheet", sheet)
        .put("range", range)
        .put("at", at)
        .put("end", end)
        .put("field", field)
        .put("file", file)
        .put("line", line)
        .put("end_line", endLine)
        .o

    companion object {
        /**
         * Kind goes through required and every other key is optional. Rect and viewport are parsed
         * only when obj returns a nested object for that key.
         */
        internal fun read(j: WorkJson) = WorkAnchor(
            kind = j.required("kind"),
            rect = j.obj("rect")?.let { WorkRect.read(it) },
            viewport = j.obj("viewport")?.let { WorkSize.read(it) },
            selector = j.string("selector"),
            path = j.string("path"),
            text = j.string("text"),
            page = j.int("page"),
            slide = j.int("slide"),
            sheet = j.string("sheet"),
            range = j.string("range"),
            at = j.double("at"),
            end = j.double("end"),
            field = j.string("field"),
            file = j.string("file"),
            line = j.int("line"),
            endLine = j.int("end_line"),
        )
    }
}
