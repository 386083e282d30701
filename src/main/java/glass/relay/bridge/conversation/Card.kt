package glass.relay.bridge.conversation

import java.time.LocalDate
import org.json.JSONArray
import org.json.JSONObject

/**
 * A card the box raised: its blocks, the question it may carry ([intent]), where it stands
 * ([state]) and the answer given, if any.
 *
 * Read from the card object of a `card` frame (the same object a [CardLine] is read from) by
 * [decode], which refuses, with a [CardRefusal] naming the path, a card this phone cannot draw as
 * it was sent. [answer] turns a press into the `card.answer` payload and [check] says why that
 * answer may not go, or null when it may.
 */
data class Card(
    val id: String,
    val rev: Long,
    val title: String,
    val text: String,
    val state: State,
    val blocks: List<Block>,
    val from: From = From(null),
    val intent: Intent? = null,
    val answer: Answer? = null,
    /** When the card stops taking answers; null or zero or less never. */
    val expiresAt: Long? = null,
    /** Why the card closed, shown once it is no longer open. */
    val reason: String? = null,
) {
    /** Where the card stands, as the box last said. */
    enum class State(val wire: String) {
        Open("open"),
        Answered("answered"),
        Expired("expired"),
        Retracted("retracted"),
        ResolvedElsewhere("resolved_elsewhere"),
        ;

        companion object {
            fun wire(s: String): State? = entries.firstOrNull { it.wire == s }
        }
    }

    enum class TextStyle(val wire: String) {
        Plain("plain"),
        Mono("mono"),
    }

    /** Who raised the card: its name, and the session (on which computer) it came from. */
    data class From(val name: String?, val session: String? = null, val computer: String? = null)

    /** The answer the box recorded on the card. */
    data class Answer(
        val action: String?,
        val item: String?,
        val values: Map<String, Any?>,
        val decision: String?,
    )

    /**
     * A button. One that [opens] an https address is a link and answers nothing; every other
     * button answers the card with its [id]. [sends] is the text it says in the conversation
     * ({placeholders} name the card tool's figures), [says] the words it stands for.
     */
    data class Button(
        val id: String,
        val label: String,
        val says: String? = null,
        val sends: String? = null,
        val opens: String? = null,
        val isPrimary: Boolean = false,
    ) {
        val answers: Boolean get() = opens == null
    }

    /** One row of a list block; its [action] answers the card with the row's id as the item. */
    data class Row(
        val rowId: String,
        val title: String,
        val detail: String? = null,
        val action: Button? = null,
    )

    data class Option(val id: String, val label: String)

    /** A choice among [options]; a pick is held under the choice's [id] as a list of option ids. */
    data class Choose(
        val id: String,
        val question: String,
        val options: List<Option>,
        val multiple: Boolean = false,
    )

    /** A field: `text`, `number`, `date` (yyyy-mm-dd) or `toggle`, starting at [value]. */
    data class Input(
        val id: String,
        val label: String,
        val type: String,
        val value: Any? = null,
        val placeholder: String? = null,
        val required: Boolean = false,
    )

    /** Where a preview's content lives: a scratch pad (`scratch`) or a map pin (`map`). */
    data class Src(val store: String, val id: String)

    sealed class Block {
        data class Text(val text: String, val style: TextStyle = TextStyle.Plain) : Block()
        data class Buttons(val buttons: List<Button>) : Block()
        data class ListBlock(val title: String?, val items: List<Row>) : Block()
        data class ChooseBlock(val choose: Choose) : Block()
        data class InputBlock(val input: Input) : Block()
        data class Tool(val tool: CardTool) : Block()
        data class Steps(val steps: CardSteps) : Block()
        data class Quiz(val quiz: CardQuiz) : Block()
        data class Checklist(val checklist: CardChecklist) : Block()
        data class Table(val table: CardTable) : Block()
        data class Chart(val chart: CardChart) : Block()
        data class Stats(val stats: List<CardStat>) : Block()
        data class Preview(val title: String, val src: Src) : Block() {
            val preview: CardPreview? get() = CardPreview.of(src)
        }
        data class Widget(val widget: WidgetRef) : Block()
    }

    /** Whether the card takes an answer at [now]: open, not run out, and its question still pending. */
    fun isLive(now: Long): Boolean =
        state == State.Open && !isExpiredLocally(now) && (intent?.isPending ?: true)

    /** An open card that asks the person for something: a pending question or a control that answers. */
    val waitsOnPerson: Boolean
        get() = state == State.Open && (intent?.isPending ?: blocks.any { answersHere(it) })

    /** A withdrawn card leaves the conversation. */
    val leavesConversation: Boolean
        get() = state == State.Retracted

    /** The word for the card's state; an open card has none. */
    val stateWord: CardWord?
        get() = when (state) {
            State.Open -> null
            State.Answered -> CardWord.Answered
            State.ResolvedElsewhere -> CardWord.AnsweredElsewhere
            State.Expired -> CardWord.Expired
            State.Retracted -> CardWord.Withdrawn
        }

    /**
     * The `card.answer` payload for [press]: a press on the intent control answers the question
     * with its decision, any other press names the control and the row. Secret values never ride
     * an answer.
     */
    fun answer(press: CardPress): CardAnswerRequest {
        val values = press.values.filterValues { it !is SecretText }
        val question = intent
        if (press.control == CardPress.INTENT && question != null) {
            return CardAnswerRequest(
                card = id,
                rev = rev,
                values = values,
                intent = CardAnswerRequest.IntentAnswer(question.id, question.hash, press.decision ?: ""),
            )
        }
        return CardAnswerRequest(card = id, rev = rev, action = press.control, item = press.item, values = values)
    }

    /**
     * Why [answer] may not go at [now], or null when it may: it must name this card at this rev,
     * the card must be live, and it must answer through a control the card has, with every
     * value of the kind its field takes.
     */
    fun check(answer: CardAnswerRequest, now: Long): CardWord? {
        if (answer.card != id || answer.rev != rev) return CardWord.ItChanged
        if (!isLive(now)) return closedWord(now)
        val question = intent
        val asked = answer.intent
        // A card with a question is answered by that question alone.
        if (question != null || asked != null) {
            if (question == null || asked == null) return CardWord.CouldNotSend
            if (asked.id != question.id || asked.hash != question.hash) return CardWord.ItChanged
            return if (question.choices.any { it.decision == asked.decision }) null else CardWord.CouldNotSend
        }
        val action = answer.action?.takeIf { it.isNotEmpty() } ?: return CardWord.CouldNotSend
        val item = answer.item?.takeIf { it.isNotEmpty() }
        val reached = blocks.any { block ->
            when (block) {
                is Block.Buttons -> item == null && block.buttons.any { it.answers && it.id == action }
                is Block.ListBlock -> item != null && block.items.any { it.rowId == item && it.action?.id == action }
                is Block.ChooseBlock -> item == null && block.choose.id == action
                else -> false
            }
        }
        if (!reached) return CardWord.CouldNotSend
        for (block in blocks) {
            when (block) {
                is Block.InputBlock -> {
                    val input = block.input
                    val value = answer.values[input.id]
                    if (value == null) {
                        if (input.required) return CardWord.CouldNotSend
                        continue
                    }
                    val fits = when (input.type) {
                        "number" -> value is Number && value.toDouble().isFinite()
                        "date" -> value is String && isDate(value)
                        "toggle" -> value is Boolean
                        else -> value is String && !(input.required && value.isBlank())
                    }
                    if (!fits) return CardWord.CouldNotSend
                }
                is Block.ChooseBlock -> {
                    val choose = block.choose
                    val value = answer.values[choose.id]
                    if (value == null) {
                        // A tap on a choice carries its pick.
                        if (action == choose.id) return CardWord.CouldNotSend
                        continue
                    }
                    val picks = value as? List<*> ?: return CardWord.CouldNotSend
                    if (picks.isEmpty() || (!choose.multiple && picks.size > 1)) return CardWord.CouldNotSend
                    if (!picks.all { pick -> choose.options.any { it.id == pick } }) return CardWord.CouldNotSend
                }
                else -> {}
            }
        }
        return null
    }

    /** Why a card that is not live takes no answer. */
    private fun closedWord(now: Long): CardWord = when (state) {
        State.Open -> if (isExpiredLocally(now)) CardWord.Expired else CardWord.AlreadyAnswered
        State.Answered -> CardWord.AlreadyAnswered
        State.Expired -> CardWord.Expired
        State.Retracted -> CardWord.Withdrawn
        State.ResolvedElsewhere -> CardWord.AnsweredElsewhere
    }

    companion object {
        /** The block kinds a card here draws. */
        val KINDS = listOf(
            "text", "buttons", "list", "choose", "input", "tool", "steps", "quiz", "checklist",
            "table", "chart", "stats", "preview", "widget",
        )

        /** The field types an input block takes. */
        val INPUT_TYPES = listOf("text", "number", "date", "toggle")

        private val ID = Regex("[a-z0-9][a-z0-9_]{0,62}")
        private val DATE = Regex("\\d{4}-\\d{2}-\\d{2}")

        /** 1 to 63 lowercase ASCII letters, digits or underscores, not starting with an underscore. */
        fun isId(s: String): Boolean = ID.matches(s)

        /** A calendar day written yyyy-mm-dd that exists. */
        fun isDate(s: String): Boolean =
            DATE.matches(s) && runCatching { LocalDate.parse(s) }.isSuccess

        /** The word for a `card.answer` the box refused with [code]. */
        fun refusal(code: String): CardWord = when (code) {
            "expired" -> CardWord.ExpiredNothingDone
            "stale" -> CardWord.ItChanged
            "answered" -> CardWord.AlreadyAnswered
            "resolved_elsewhere" -> CardWord.AnsweredElsewhere
            "retracted" -> CardWord.Withdrawn
            else -> CardWord.CouldNotSend
        }

        /**
         * Refuses text at [path]: empty unless [optional], blank when required, longer than [max]
         * characters, or holding a control character (a line break only in a [paragraph]).
         */
        @Throws(CardRefusal::class)
        fun str(s: String, path: String, max: Int, optional: Boolean, paragraph: Boolean) {
            if (s.isEmpty()) {
                if (optional) return
                throw CardRefusal(path, "`$path` is required")
            }
            if (!optional && s.isBlank()) throw CardRefusal(path, "`$path` is required")
            val count = s.codePointCount(0, s.length)
            if (count > max) throw CardRefusal(path, "`$path` is $count characters")
            for (c in s) {
                if (c == '\n') {
                    if (!paragraph) throw CardRefusal(path, "`$path` is one line")
                } else if ((c < ' ' && c != '\t') || c == '\u007F') {
                    throw CardRefusal(path, "`$path` holds a control character")
                }
            }
        }

        /** Reads a card, refusing one this phone cannot draw as it was sent. */
        @Throws(CardRefusal::class)
        fun decode(raw: JSONObject): Card {
            val id = word(raw, "id", "") ?: ""
            if (!isId(id)) throw CardRefusal("id", "`id` is \"$id\"")
            val title = word(raw, "title", "") ?: ""
            str(title, "title", 120, optional = true, paragraph = false)
            val text = word(raw, "text", "") ?: ""
            str(text, "text", 4000, optional = true, paragraph = true)
            val stateWire = word(raw, "state", "")
            val state = if (stateWire == null) State.Open
            else State.wire(stateWire) ?: throw CardRefusal("state", "`state` is \"$stateWire\"")
            val reason = word(raw, "reason", "")?.takeIf { it.isNotEmpty() }
            reason?.let { str(it, "reason", 240, optional = true, paragraph = true) }
            val fromRaw = child(raw, "from", "")
            val from = From(
                fromRaw?.let { word(it, "name", "from") }?.takeIf { it.isNotEmpty() },
                fromRaw?.let { word(it, "session", "from") },
                fromRaw?.let { word(it, "computer", "from") },
            )
            val intent = child(raw, "intent", "")?.let { Intent.read(it, "intent.") }
            if (intent != null && !intent.drawnHere) {
                throw CardRefusal("intent.kind", "a ${intent.kind} question is not drawn on a card here", CardRefusal.NOT_HERE)
            }
            val answer = child(raw, "answer", "")?.let { readAnswer(it) }
            val expiresAt = (present(raw, "expires_at") as? Number)?.toLong()

            val blocks = blockObjects(raw).mapIndexed { i, o -> block(o, "blocks[$i]") }
            CardLive.checkRules(blocks, blocks.indices.filter { blocks[it] is Block.Buttons })
            return Card(
                id = id,
                // The same rev the card's line holds.
                rev = (raw.opt("rev") as? Number)?.toLong()?.coerceAtLeast(0) ?: 0,
                title = title,
                text = text,
                state = state,
                blocks = blocks,
                from = from,
                intent = intent,
                answer = answer,
                expiresAt = expiresAt,
                reason = reason,
            )
        }

        private fun blockObjects(raw: JSONObject): List<JSONObject> {
            val list = present(raw, "blocks") ?: return emptyList()
            val array = list as? JSONArray ?: throw CardRefusal("blocks", "`blocks` is a list of objects")
            return (0 until array.length()).map {
                array.opt(it) as? JSONObject ?: throw CardRefusal("blocks[$it]", "`blocks[$it]` is not an object")
            }
        }

        /** One block read and checked; an unknown kind refuses the card as not drawn here. */
        private fun block(o: JSONObject, path: String): Block {
            val kind = word(o, "kind", path) ?: ""
            val block = when (kind) {
                "tool", "steps", "quiz", "checklist" -> {
                    CardLive.checkShapes(kind, o, path)
                    CardLive.read(kind, o, path)
                }
                "table", "chart", "stats", "widget" -> {
                    CardRich.checkShapes(kind, o, path)
                    rich(kind, o, path)
                }
                "text" -> Block.Text(
                    text = word(o, "text", path) ?: "",
                    style = if (word(o, "style", path) == TextStyle.Mono.wire) TextStyle.Mono else TextStyle.Plain,
                )
                "buttons" -> Block.Buttons(objects(o, "buttons", path).mapIndexed { i, b -> button(b, "$path.buttons[$i]") })
                "list" -> Block.ListBlock(
                    title = word(o, "title", path)?.takeIf { it.isNotEmpty() },
                    items = objects(o, "items", path).mapIndexed { i, r ->
                        val at = "$path.items[$i]"
                        Row(
                            rowId = word(r, "id", at) ?: "",
                            title = word(r, "title", at) ?: "",
                            detail = word(r, "detail", at)?.takeIf { it.isNotEmpty() },
                            action = child(r, "action", at)?.let { button(it, "$at.action") },
                        )
                    },
                )
                "choose" -> Block.ChooseBlock(
                    Choose(
                        id = word(o, "id", path) ?: "",
                        question = word(o, "question", path) ?: "",
                        options = objects(o, "options", path).mapIndexed { i, opt ->
                            Option(word(opt, "id", "$path.options[$i]") ?: "", word(opt, "label", "$path.options[$i]") ?: "")
                        },
                        multiple = present(o, "multiple") as? Boolean ?: false,
                    ),
                )
                "input" -> Block.InputBlock(
                    Input(
                        id = word(o, "id", path) ?: "",
                        label = word(o, "label", path) ?: "",
                        type = word(o, "type", path) ?: "text",
                        value = present(o, "value"),
                        placeholder = word(o, "placeholder", path)?.takeIf { it.isNotEmpty() },
                        required = present(o, "required") as? Boolean ?: false,
                    ),
                )
                "preview" -> {
                    val src = child(o, "src", path) ?: throw CardRefusal("$path.src", "`$path.src` is required")
                    Block.Preview(
                        title = word(o, "title", path) ?: "",
                        src = Src(word(src, "store", "$path.src") ?: "", word(src, "id", "$path.src") ?: ""),
                    )
                }
                else -> throw CardRefusal("$path.kind", "a $kind block is not drawn on a card here", CardRefusal.NOT_HERE)
            }
            checkBlock(block, path)
            return block
        }

        private fun rich(kind: String, o: JSONObject, path: String): Block = when (kind) {
            "table" -> Block.Table(
                CardTable(
                    title = word(o, "title", path)?.takeIf { it.isNotEmpty() },
                    columns = objects(o, "columns", path).mapIndexed { i, c ->
                        CardColumn(word(c, "label", "$path.columns[$i]") ?: "", word(c, "align", "$path.columns[$i]"))
                    },
                    // checkShapes has made every row a list of text.
                    rows = (present(o, "rows") as? JSONArray)?.let { rows ->
                        (0 until rows.length()).map { r ->
                            val row = rows.getJSONArray(r)
                            (0 until row.length()).map { row.getString(it) }
                        }
                    } ?: emptyList(),
                ),
            )
            "chart" -> {
                val type = word(o, "type", path) ?: ""
                Block.Chart(
                    CardChart(
                        kind = CardChart.Kind.wire(type) ?: throw CardRefusal("$path.type", "`$path.type` is \"$type\""),
                        title = word(o, "title", path)?.takeIf { it.isNotEmpty() },
                        // checkShapes has made every point an object with a number.
                        points = objects(o, "points", path).mapIndexed { i, p ->
                            CardPoint(word(p, "label", "$path.points[$i]") ?: "", (p.opt("value") as Number).toDouble())
                        },
                        summary = word(o, "summary", path) ?: "",
                        unit = word(o, "unit", path)?.takeIf { it.isNotEmpty() },
                        highlight = (present(o, "highlight") as? Number)?.toInt(),
                    ),
                )
            }
            "stats" -> Block.Stats(
                objects(o, "stats", path).mapIndexed { i, s ->
                    val at = "$path.stats[$i]"
                    CardStat(word(s, "label", at) ?: "", word(s, "value", at) ?: "", word(s, "detail", at)?.takeIf { it.isNotEmpty() })
                },
            )
            else -> Block.Widget(WidgetRef.read(o, path))
        }

        private fun button(o: JSONObject, path: String): Button {
            val opens = word(o, "opens", path)?.takeIf { it.isNotEmpty() }
            if (opens != null && !httpsLink(opens)) throw CardRefusal("$path.opens", "`$path.opens` is not an https address")
            return Button(
                id = word(o, "id", path) ?: "",
                label = word(o, "label", path) ?: "",
                says = word(o, "says", path)?.takeIf { it.isNotEmpty() },
                sends = word(o, "sends", path)?.takeIf { it.isNotEmpty() },
                opens = opens?.trim(),
                isPrimary = present(o, "primary") as? Boolean ?: false,
            )
        }

        private fun checkButton(b: Button, path: String) {
            str(b.id, "$path.id", 64, optional = false, paragraph = false)
            str(b.label, "$path.label", 40, optional = false, paragraph = false)
            str(b.says ?: "", "$path.says", 240, optional = true, paragraph = false)
            str(b.sends ?: "", "$path.sends", 500, optional = true, paragraph = true)
        }

        /** The checks on a block once it has been read. */
        private fun checkBlock(block: Block, path: String) {
            CardLive.check(block, path)
            CardRich.check(block, path) { s, at, max, optional -> str(s, at, max, optional, false) }
            when (block) {
                is Block.Widget -> WidgetRef.check(block.widget, path)
                is Block.Text -> str(block.text, "$path.text", 4000, optional = false, paragraph = true)
                is Block.Buttons -> {
                    if (block.buttons.size !in 1..6) throw CardRefusal("$path.buttons", "`$path.buttons` has ${block.buttons.size}")
                    block.buttons.forEachIndexed { i, b -> checkButton(b, "$path.buttons[$i]") }
                }
                is Block.ListBlock -> {
                    str(block.title ?: "", "$path.title", 120, optional = true, paragraph = false)
                    if (block.items.size !in 1..50) throw CardRefusal("$path.items", "`$path.items` has ${block.items.size}")
                    block.items.forEachIndexed { i, row ->
                        val at = "$path.items[$i]"
                        str(row.rowId, "$at.id", 64, optional = false, paragraph = false)
                        str(row.title, "$at.title", 120, optional = false, paragraph = false)
                        str(row.detail ?: "", "$at.detail", 240, optional = true, paragraph = false)
                        row.action?.let { checkButton(it, "$at.action") }
                    }
                }
                is Block.ChooseBlock -> {
                    val choose = block.choose
                    str(choose.id, "$path.id", 64, optional = false, paragraph = false)
                    str(choose.question, "$path.question", 240, optional = true, paragraph = false)
                    if (choose.options.size !in 1..12) throw CardRefusal("$path.options", "`$path.options` has ${choose.options.size}")
                    choose.options.forEachIndexed { i, option ->
                        val at = "$path.options[$i]"
                        str(option.id, "$at.id", 64, optional = false, paragraph = false)
                        str(option.label, "$at.label", 80, optional = false, paragraph = false)
                        if (choose.options.indexOfFirst { it.id == option.id } != i) {
                            throw CardRefusal("$at.id", "`$path` offers \"${option.id}\" twice")
                        }
                    }
                }
                is Block.InputBlock -> {
                    val input = block.input
                    str(input.id, "$path.id", 64, optional = false, paragraph = false)
                    str(input.label, "$path.label", 60, optional = false, paragraph = false)
                    str(input.placeholder ?: "", "$path.placeholder", 60, optional = true, paragraph = false)
                    if (input.type !in INPUT_TYPES) {
                        throw CardRefusal("$path.type", "a ${input.type} field is not drawn on a card here", CardRefusal.NOT_HERE)
                    }
                    val value = input.value ?: return
                    val fits = when (input.type) {
                        "number" -> value is Number
                        "toggle" -> value is Boolean
                        "date" -> value is String && isDate(value)
                        else -> value is String
                    }
                    if (!fits) throw CardRefusal("$path.value", "`$path.value` does not fit a ${input.type} field")
                }
                is Block.Preview -> {
                    str(block.title, "$path.title", 120, optional = false, paragraph = false)
                    if (block.preview == null) throw CardRefusal("$path.src", "`$path.src` names nothing shown here")
                }
                else -> {}
            }
        }

        private fun readAnswer(o: JSONObject): Answer = Answer(
            action = word(o, "action", "answer")?.takeIf { it.isNotEmpty() },
            item = word(o, "item", "answer")?.takeIf { it.isNotEmpty() },
            values = (present(o, "values") as? JSONObject)?.let { values ->
                values.keys().asSequence().associateWith { plain(values.opt(it)) }
            } ?: emptyMap(),
            decision = word(o, "decision", "answer")?.takeIf { it.isNotEmpty() },
        )

        /** A JSON value as Kotlin: lists for arrays, null for JSON null. */
        private fun plain(v: Any?): Any? = when (v) {
            null, JSONObject.NULL -> null
            is JSONArray -> (0 until v.length()).map { plain(v.opt(it)) }
            else -> v
        }

        private fun present(o: JSONObject, key: String): Any? = o.opt(key)?.takeIf { it != JSONObject.NULL }

        /** Text at [key]; absent or null is null, anything else that is not text is refused. */
        private fun word(o: JSONObject, key: String, path: String): String? {
            val value = present(o, key) ?: return null
            val at = if (path.isEmpty()) key else "$path.$key"
            return value as? String ?: throw CardRefusal(at, "`$at` is not text")
        }

        private fun child(o: JSONObject, key: String, path: String): JSONObject? {
            val value = present(o, key) ?: return null
            val at = if (path.isEmpty()) key else "$path.$key"
            return value as? JSONObject ?: throw CardRefusal(at, "`$at` is not an object")
        }

        private fun objects(o: JSONObject, key: String, path: String): List<JSONObject> {
            val value = present(o, key) ?: return emptyList()
            val at = "$path.$key"
            val array = value as? JSONArray ?: throw CardRefusal(at, "`$at` is a list of objects")
            return (0 until array.length()).map {
                array.opt(it) as? JSONObject ?: throw CardRefusal("$at[$it]", "`$at[$it]` is not an object")
            }
        }

        /** Whether a block holds a control that answers the card. */
        private fun answersHere(block: Block): Boolean = when (block) {
            is Block.Buttons -> block.buttons.any { it.answers }
            is Block.ListBlock -> block.items.any { it.action != null }
            is Block.ChooseBlock -> true
            else -> false
        }
    }
}
