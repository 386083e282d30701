package glass.relay.bridge.ui

import org.json.JSONArray
import org.json.JSONObject

/**
 * A view the box asked this phone to draw (`ui.render`), read into the closed set of parts the
 * phone draws natively. Anything outside that set refuses the whole view.
 */
object AppView {
    /** The view could not be read; [message] names why. */
    class Malformed(message: String) : Exception(message)

    /** One answer the view offers. */
    data class Option(val id: String, val label: String)

    sealed class Block {
        data class Field(val label: String, val value: String)

        data class Item(val title: String, val subtitle: String? = null, val detail: String? = null)

        /** A titled card with an optional body and label/value fields. */
        data class Card(val title: String, val body: String? = null, val fields: List<Field> = emptyList()) : Block()

        /** A list of rows under an optional title. */
        data class Rows(val title: String? = null, val items: List<Item> = emptyList()) : Block()

        /** A yes/no question; [note] is the placeholder of its note field, when it has one. */
        data class Confirm(val question: String, val detail: String? = null, val note: String? = null) : Block()

        /** A question answered by picking one of the view's options. */
        data class Choose(val question: String, val detail: String? = null, val note: String? = null) : Block()

        /** A line the view speaks. */
        data class Speak(val text: String) : Block()
    }

    /** One whole view: the app it belongs to, its parts, and the answers it offers. */
    data class Rendered(
        val app: String,
        val appName: String? = null,
        val blocks: List<Block> = emptyList(),
        val options: List<Option> = emptyList(),
        /** The handle the answer is sent back with; null when the view can't be answered. */
        val actionId: String? = null,
    ) {
        /** The view's question: its first confirm or choose block. */
        val question: Block? get() = blocks.firstOrNull { it is Block.Confirm || it is Block.Choose }

        /** Every word the view shows, in order, one part a line. */
        fun text(): String = blocks.joinToString("\n") { block ->
            when (block) {
                is Block.Card -> listOfNotNull(block.title, block.body).plus(block.fields.map { it.label + " " + it.value }).joinToString("\n")
                is Block.Rows -> listOfNotNull(block.title).plus(block.items.map { listOfNotNull(it.title, it.subtitle, it.detail).joinToString(" ") }).joinToString("\n")
                is Block.Confirm -> listOfNotNull(block.question, block.detail).joinToString("\n")
                is Block.Choose -> listOfNotNull(block.question, block.detail).joinToString("\n")
                is Block.Speak -> block.text
            }
        }
    }

    /**
     * Reads a `ui.render` payload: `app`, optional `app_name` and `action_id`, `blocks` (each with a
     * `kind` of card, rows, confirm, choose or speak) and `options` (`id` and `label`).
     */
    fun parse(payload: JSONObject?): Rendered {
        val o = payload ?: throw Malformed("no payload")
        val app = text(o, "app") ?: throw Malformed("no app")
        val blocks = objects(o, "blocks").mapIndexed { i, b -> block(b, "blocks[$i]") }
        val options = objects(o, "options").mapIndexed { i, p ->
            Option(
                text(p, "id") ?: throw Malformed("options[$i] has no id"),
                text(p, "label") ?: throw Malformed("options[$i] has no label"),
            )
        }
        return Rendered(app, text(o, "app_name"), blocks, options, text(o, "action_id"))
    }

    private fun block(o: JSONObject, path: String): Block = when (val kind = text(o, "kind")) {
        "card" -> Block.Card(
            need(o, "title", path),
            text(o, "body"),
            objects(o, "fields").mapIndexed { i, f ->
                Block.Field(need(f, "label", "$path.fields[$i]"), need(f, "value", "$path.fields[$i]"))
            },
        )
        "rows" -> Block.Rows(
            text(o, "title"),
            objects(o, "items").mapIndexed { i, r ->
                Block.Item(need(r, "title", "$path.items[$i]"), text(r, "subtitle"), text(r, "detail"))
            },
        )
        "confirm" -> Block.Confirm(need(o, "question", path), text(o, "detail"), text(o, "note"))
        "choose" -> Block.Choose(need(o, "question", path), text(o, "detail"), text(o, "note"))
        "speak" -> Block.Speak(need(o, "text", path))
        else -> throw Malformed("$path has an unknown kind: $kind")
    }

    private fun need(o: JSONObject, key: String, path: String): String =
        text(o, key) ?: throw Malformed("$path has no $key")

    /** A non-blank string under [key]; anything else there refuses the view. */
    private fun text(o: JSONObject, key: String): String? {
        val value = o.opt(key)
        if (value == null || value == JSONObject.NULL) return null
        val s = value as? String ?: throw Malformed("$key is not text")
        return s.trim().ifEmpty { null }
    }

    private fun objects(o: JSONObject, key: String): List<JSONObject> {
        val value = o.opt(key)
        if (value == null || value == JSONObject.NULL) return emptyList()
        val array = value as? JSONArray ?: throw Malformed("$key is not a list")
        return (0 until array.length()).map { array.opt(it) as? JSONObject ?: throw Malformed("$key[$it] is not an object") }
    }
}
