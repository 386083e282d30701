package glass.relay.bridge.conversation

import org.json.JSONObject

/**
 * A widget line: the name it goes by, the version it holds, its data, and
 * the alt text that goes with it.
 */
data class WidgetRef(
    val name: String,
    val rev: Long,
    val data: String,
    val alt: String,
) {
    /**
     * Unparseable or non-object data reads as an empty object, so `check` skips the byte limit for
     * it.
     */
    val dataObject: JSONObject get() = try { JSONObject(data) } catch (e: Throwable) { JSONObject() }

    companion object {
        /**
         * The shapes `data` and `rev` come in ahead of `read`: `data` must be
         * an object, and `rev` a whole, non-negative number below 1.8e19.
         */
        fun checkShapes(block: JSONObject, path: String) {
            val data = block.opt("data")
            if (data != null && data !is JSONObject) {
                throw CardRefusal("$path.data", "`$path.data` is one object")
            }
            val rev = block.opt("rev")
            if (rev != null) {
                val n = (rev as? Number)?.toDouble()
                // A whole number equals its own rounding, so any fraction is refused, as is
                // anything negative or from 1.8e19 up.
                if (n == null || n < 0 || n != CardExpr.roundHalfAway(n) || n >= 1.8e19) {
                    throw CardRefusal("$path.rev",
                        "`$path.rev` is a version's number")
                }
            }
        }

        /**
         * Lenient read: `widget: null` and `alt: null` count as absent, while
         * any other non-text value is refused. `rev` takes a number, anything
         * else reads as zero. `data` keeps only a JSON object, else "{}".
         */
        fun read(o: JSONObject, path: String): WidgetRef {
            // An explicit JSON null maps to Kotlin null, so it reads as an absent name and becomes
            // "".
            val nameAny = o.opt("widget").let { if (it == JSONObject.NULL) null else it }
            if (nameAny != null && nameAny !is String) {
                throw CardRefusal("$path.widget", "`$path.widget` is not text")
            }
            val altAny = o.opt("alt").let { if (it == JSONObject.NULL) null else it }
            if (altAny != null && altAny !is String) {
                throw CardRefusal("$path.alt", "`$path.alt` is not text")
            }
            val data = o.optJSONObject("data")
            return WidgetRef(
                name = nameAny as? String ?: "",
                rev = (o.opt("rev") as? Number)?.toLong() ?: 0L,
                data = data?.let(WidgetPage::json) ?: "{}",
                alt = altAny as? String ?: "",
            )
        }

        /**
         * Refuses a ref whose name is no id, whose alt is too long, whose
         * data is over 8192 bytes, or whose rev names no saved version.
         */
        fun check(w: WidgetRef, path: String) {
            if (!Card.isId(w.name)) {
                throw CardRefusal("$path.widget", "`$path.widget` is \"${w.name}\"")
            }
            Card.str(w.alt, "$path.alt", 240, false, false)
            val data = w.dataObject
            // An empty object, such as the "{}" that `read` puts in place of missing data, is not
            // sized at all.
            if (data.length() > 0) {
                val bytes = WidgetPage.goJSONBytes(data)
                if (bytes > 8192) {
                    throw CardRefusal("$path.data", "`$path.data` is $bytes bytes")
                }
            }
            // This catches both a rev of 0 and one that `read` defaulted from a missing value.
            if (w.rev <= 0) {
                throw CardRefusal("$path.rev", "`$path.rev` names no saved version")
            }
        }
    }
}
