/*
 * Checks and reads the interactive blocks of a card: tools, steps, quizzes and checklists.
 * checkShapes runs on the raw JSON and refuses stray keys and wrong JSON types. read then builds a
 * Card.Block, and it quietly coerces some values that checkShapes would have refused. check
 * applies count and text rules to the built block, and checkRules looks across all blocks for the
 * rules that need the whole card. Every refusal is a CardRefusal carrying the dotted path of the
 * bad value, and the first problem found stops the check. The remaining helpers sample x values
 * for charts and tables and parse typed numbers.
 */
package glass.relay.bridge.conversation

import java.text.NumberFormat
import java.text.ParsePosition
import java.util.Currency
import java.util.Locale
import kotlin.math.abs
import org.json.JSONArray
import org.json.JSONObject

// Shape and range checks on a card's blocks, the checks that need the whole card, and the read of a block from JSON.
object CardLive {
    /**
     * The wire name of each ToolInput.Kind, in the enum's declaration order.
     */
    val TOOL_INPUT_TYPES: List<String> = ToolInput.Kind.entries.map { it.wire }
    val VALUE_FORMATS = listOf("number", "currency", "percent")

    // A {name} placeholder in a button's text.
    val PLACEHOLDER = Regex("\\{([a-z][a-z0-9_]*)\\}")

    // The keys allowed in each kind of nested object.
    private val NESTED: Map<String, Set<String>> = mapOf(
        "inputs" to setOf(
            "id",
            "label",
            "type",
            "value",
            "min",
            "max",
            "step",
            "options",
            "as",
            "currency",
            "decimals",
            "unit",
        ),
        "results" to setOf("id", "label", "expr", "as", "currency", "decimals", "unit"),
        "chart" to setOf("type", "x", "from", "to", "y", "summary", "label", "as", "currency", "decimals", "unit"),
        "table" to setOf("x", "from", "to", "columns"),
        "tcolumns" to setOf("label", "text", "expr", "as", "currency", "decimals", "unit"),
        "options" to setOf("label", "value"),
        "steps" to setOf("title", "text"),
        "questions" to setOf("question", "choices", "answer", "why"),
        "tasks" to setOf("title", "detail", "done"),
    )

    // The symbol for Canadian dollars in Canadian French; null everywhere else.
    fun moneySymbol(money: Currency, locale: Locale): String? =
        if (money.currencyCode == "CAD" && locale.language == "fr" && locale.country == "CA") "$" else null

    // The first key, in sorted order, that is not among the allowed ones.
    private fun firstUnknown(
        o: JSONObject,
        allowed: Set<String>,
    ): String? =
        o.keys().asSequence().filter { it !in allowed }.sorted().firstOrNull()

    // The value as a double when it is a number.
    private fun number(v: Any?): Double? = (v as? Number)?.toDouble()

    // A number with no fraction, small enough to be a whole number.
    private fun isWhole(v: Any?): Boolean {
        // NaN fails the equality because NaN equals nothing, and infinity fails the bound, so only
        // finite values with no fraction pass; 2.0 passes, 2.5 fails, and text such as "2" fails
        // because number gives null.
        val d = number(v) ?: return false
        return d == CardExpr.roundHalfAway(d) && abs(d) < 9.3E18
    }

    // A number, or arithmetic written as text.
    private fun isExpr(v: Any?): Boolean = number(v) != null || v is String

    // The value under key, or null when it is absent or JSON null.
    private fun present(
        o: JSONObject,
        key: String,
    ): Any? = o.opt(key)?.takeIf { it != JSONObject.NULL }

    /**
     * Refuses with the same words whether the value is not an array or one entry is not an object;
     * a JSON null entry is refused too, since opt returns JSONObject.NULL rather than a
     * JSONObject, and an empty array gives an empty list.
     */
    private fun objectList(
        v: Any?,
        path: String,
        words: String,
    ): List<JSONObject> {
        val array = v as? JSONArray ?: throw CardRefusal(path, words)
        return (0 until array.length()).map { array.opt(it) as? JSONObject ?: throw CardRefusal(path, words) }
    }

    // The objects listed under key, each holding only the keys NESTED allows for it.
    private fun checkShapesObjects(
        obj: JSONObject,
        path: String,
        key: String,
    ): List<JSONObject> {
        // opt gives null only when the key is absent, so an explicit JSON null here reaches
        // objectList and is refused, unlike objects in the reading part, which treats null as
        // absent.
        val o = obj.opt(key) ?: return emptyList()
        val list = objectList(o, "$path.$key", "`$path.$key` is a list of objects")
        for ((i, item) in list.withIndex()) {
            // A key missing from NESTED would make every key stray; because firstUnknown sorts,
            // {"zeta":1,"alpha":2} is reported as alpha whatever order JSONObject keeps its keys
            // in.
            firstUnknown(item, NESTED[key] ?: emptySet())?.let { stray ->
                throw CardRefusal("$path.$key[$i].$stray", "`$path.$key[$i]` has no `$stray`")
            }
        }
        return list
    }

    /**
     * Looks only at JSON types and allowed keys, not at ranges or lengths, and throws at the first
     * problem with a path such as blocks[0].inputs[2].value; any kind other than the four below
     * passes with no checks.
     */
    fun checkShapes(
        kind: String,
        block: JSONObject,
        path: String,
    ) {
        when (kind) {
            "tool" -> {
                for ((i, input) in checkShapesObjects(block, path, "inputs").withIndex()) {
                    val at = "$path.inputs[$i]"
                    val value = input.opt("value")
                    // An explicit null value is present as JSONObject.NULL, so it is not skipped
                    // here and is refused as neither a Boolean nor a number.
                    if (value != null) {
                        // The input's own type picks the rule: "toggle" needs true or false and
                        // every other type needs a number; the type text itself is not checked
                        // here.
                        if (input.opt("type") == "toggle") {
                            if (value !is Boolean) throw CardRefusal("$at.value", "a toggle starts true or false")
                        } else if (number(value) == null) {
                            throw CardRefusal("$at.value", "`$at.value` is a plain number")
                        }
                    }
                    // As with value, an explicit null bound is refused rather than skipped.
                    for (key in listOf("min", "max", "step")) {
                        val bound = input.opt(key)
                        if (bound != null && number(bound) == null) throw CardRefusal("$at.$key", "`$at.$key` is a plain number")
                    }
                    // An absent key gives null, which is not false, so only a present value that
                    // is not whole is refused, such as 2.5 or "2".
                    if (input.opt("decimals")?.let(::isWhole) == false) {
                        throw CardRefusal("$at.decimals", "`$at.decimals` is a whole number")
                    }
                    // Each option may hold only label and value, and its value must be a number; a
                    // missing value fails too, since number(null) is null.
                    input.opt("options")?.let { options ->
                        objectList(options, "$at.options", "`$at.options` is a list of {label, value}").forEachIndexed { j, option ->
                            val optionAt = "$at.options[$j]"
                            firstUnknown(option, NESTED.getValue("options"))?.let { stray ->
                                throw CardRefusal("$optionAt.$stray", "`$optionAt` has no `$stray`")
                            }
                            if (number(option.opt("value")) == null) {
                                throw CardRefusal("$optionAt.value", "`$optionAt.value` is a number")
                            }
                        }
                    }
                }
                // A result's expr may be a number or text; text is taken as it stands and is not
                // parsed here.
                for ((i, result) in checkShapesObjects(block, path, "results").withIndex()) {
                    val at = "$path.results[$i]"
                    val expr = result.opt("expr")
                    if (expr != null && !isExpr(expr)) {
                        throw CardRefusal("$at.expr", "`$at.expr` is the arithmetic as text")
                    }
                    if (result.opt("decimals")?.let(::isWhole) == false) {
                        throw CardRefusal("$at.decimals", "`$at.decimals` is a whole number")
                    }
                }
                // A chart must be a single object, not a list; from, to and y each accept a number
                // or text.
                block.opt("chart")?.let { chart ->
                    val chartObj = chart as? JSONObject ?: throw CardRefusal("$path.chart", "`$path.chart` is one object")
                    firstUnknown(chartObj, NESTED.getValue("chart"))?.let { stray ->
                        throw CardRefusal("$path.chart.$stray", "`$path.chart` has no `$stray`")
                    }
                    for (k in listOf("from", "to", "y")) {
                        chartObj.opt(k)?.let { if (!isExpr(it)) throw CardRefusal("$path.chart.$k", "`$path.chart.$k` is arithmetic") }
                    }
                    if (chartObj.opt("decimals")?.let(::isWhole) == false) {
                        throw CardRefusal("$path.chart.decimals", "`$path.chart.decimals` is a whole number")
                    }
                }
                // The table follows the chart's rules, with its columns checked against the
                // "tcolumns" key set because their allowed keys differ from the table's own.
                block.opt("table")?.let { table ->
                    val at = "$path.table"
                    val tableObj = table as? JSONObject ?: throw CardRefusal(at, "`$at` is one object")
                    firstUnknown(tableObj, NESTED.getValue("table"))?.let { stray ->
                        throw CardRefusal("$at.$stray", "`$at` has no `$stray`")
                    }
                    for (k in listOf("from", "to")) {
                        tableObj.opt(k)?.let { if (!isExpr(it)) throw CardRefusal("$at.$k", "`$at.$k` is arithmetic") }
                    }
                    tableObj.opt("columns")?.let { columns ->
                        objectList(columns, "$at.columns", "`$at.columns` is a list of objects").forEachIndexed { j, column ->
                            val columnAt = "$at.columns[$j]"
                            firstUnknown(column, NESTED.getValue("tcolumns"))?.let { stray ->
                                throw CardRefusal("$columnAt.$stray", "`$columnAt` has no `$stray`")
                            }
                            column.opt("expr")?.let { if (!isExpr(it)) throw CardRefusal("$columnAt.expr", "`$columnAt.expr` is arithmetic") }
                            if (column.opt("decimals")?.let(::isWhole) == false) {
                                throw CardRefusal("$columnAt.decimals", "`$columnAt.decimals` is a whole number")
                            }
                        }
                    }
                }
            }

            "steps" -> {
                // Steps are only checked for stray keys; their titles and counts are checked later
                // by check.
                checkShapesObjects(block, path, "steps")
            }

            "quiz" -> {
                // Choices, when present, must all be strings, because read turns any entry into
                // text with optString and would not refuse a number.
                for ((i, question) in checkShapesObjects(block, path, "questions").withIndex()) {
                    val at = "$path.questions[$i]"
                    question.opt("choices")?.let { choices ->
                        val array = choices as? JSONArray
                        if (array == null || !(0 until array.length()).all { array.opt(it) is String }) {
                            throw CardRefusal("$at.choices", "`$at.choices` is a list of words")
                        }
                    }
                    val answer = question.opt("answer")
                    // The answer is required and must be whole, but it may still be negative or
                    // too large; check compares it with the number of choices.
                    if (answer == null || answer == JSONObject.NULL || !isWhole(answer)) {
                        throw CardRefusal("$at.answer", "`$at.answer` is required")
                    }
                }
            }

            "checklist" -> {
                // done is optional, but when present it must be a Boolean, since read turns any
                // other value into false.
                for ((i, task) in checkShapesObjects(block, path, "tasks").withIndex()) {
                    val done = task.opt("done")
                    if (done != null && done !is Boolean) {
                        throw CardRefusal("$path.tasks[$i].done", "`done` is true or false")
                    }
                }
            }
        }
    }

    // Range checks on a block once it has been read.
    fun check(
        block: Card.Block,
        path: String,
    ) {
        // Runs after read on the built block; each text goes through Card.str with its path, the
        // limit given and whether it may be empty or span paragraphs. Other block kinds pass
        // unchecked.
        when (block) {
            is Card.Block.Tool -> {
                val tool: CardTool = block.tool
                // A missing title reaches Card.str as "" with optional set, so no title is
                // accepted.
                Card.str(tool.title ?: "", "$path.title", 120, optional = true, paragraph = false)
                tool.startVars(path)
            }

            is Card.Block.Steps -> {
                val steps: CardSteps = block.steps
                Card.str(steps.title ?: "", "$path.title", 120, optional = true, paragraph = false)
                with(steps.steps) {
                    // 2 until 13 allows 2 to 12 steps; 13 steps is refused as "has 13".
                    if (size !in 2 until 13) throw CardRefusal("$path.steps", "`$path.steps` has ${steps.steps.size}")
                }
                for ((i, step) in steps.steps.withIndex()) {
                    val at = "$path.steps[$i]"
                    Card.str(step.title, "$at.title", 120, optional = false, paragraph = false)
                    Card.str(step.text ?: "", "$at.text", 600, optional = true, paragraph = true)
                }
            }

            is Card.Block.Quiz -> {
                val quiz: CardQuiz = block.quiz
                Card.str(quiz.title ?: "", "$path.title", 120, optional = true, paragraph = false)
                with(quiz.questions) {
                    // Allows 1 to 10 questions.
                    if (size !in 1 until 11) throw CardRefusal("$path.questions", "`$path.questions` has ${quiz.questions.size}")
                }
                for ((i, question) in quiz.questions.withIndex()) {
                    val at = "$path.questions[$i]"
                    Card.str(question.question, "$at.question", 240, optional = false, paragraph = false)
                    with(question.choices) {
                        // Allows 2 to 5 choices per question.
                        if (size !in 2 until 6) throw CardRefusal("$at.choices", "`$at.choices` has ${question.choices.size}")
                    }
                    for ((j, choice) in question.choices.withIndex()) {
                        Card.str(choice, "$at.choices[$j]", 80, optional = false, paragraph = false)
                        // indexOf returns the first match, so a repeat is caught at its later
                        // place: ["a","b","a"] fails at j = 2, after that choice's text has passed
                        // Card.str.
                        if (question.choices.indexOf(choice) != j) {
                            throw CardRefusal("$at.choices[$j]", "`$at` offers \"$choice\" twice")
                        }
                    }
                    // answer is a zero-based index into choices, so with 3 choices only 0, 1 and 2
                    // pass.
                    if (question.answer !in question.choices.indices) {
                        throw CardRefusal("$at.answer", "`$at.answer` is ${question.answer}")
                    }
                    Card.str(question.why ?: "", "$at.why", 400, optional = true, paragraph = true)
                }
            }

            is Card.Block.Checklist -> {
                val checklist: CardChecklist = block.checklist
                Card.str(checklist.title ?: "", "$path.title", 120, optional = true, paragraph = false)
                with(checklist.tasks) {
                    // Allows 1 to 30 tasks.
                    if (size !in 1 until 31) throw CardRefusal("$path.tasks", "`$path.tasks` has ${checklist.tasks.size}")
                }
                for ((i, task) in checklist.tasks.withIndex()) {
                    val at = "$path.tasks[$i]"
                    Card.str(task.title, "$at.title", 120, optional = false, paragraph = false)
                    Card.str(task.detail ?: "", "$at.detail", 240, optional = true, paragraph = false)
                }
            }

            else -> {}
        }
    }

    // The rules that need the whole card: at most one tool, and every button's text names only that tool's figures.
    fun checkRules(
        blocks: List<Card.Block>,
        buttons: List<Int>,
    ) {
        // Every block is scanned; with tools at blocks 1 and 4, the refusal names blocks[4].
        val tool =
            run {
                var found: CardTool? = null
                for ((i, block) in blocks.withIndex()) {
                    if (block is Card.Block.Tool) {
                        if (found != null) throw CardRefusal("blocks[$i]", "a card has one tool")
                        found = block.tool
                    }
                }
                found
            }
        // Each entry of buttons is an index into blocks; an entry that points at a block other
        // than Buttons is skipped.
        for (number in buttons) {
            val buttonsBlock = blocks[number] as? Card.Block.Buttons ?: continue
            for ((i, button) in buttonsBlock.buttons.withIndex()) {
                // A button with no sends is checked as "", which has no placeholders and so always
                // passes.
                val sends = button.sends ?: ""
                checkTemplate(sends, "blocks[$number].buttons[$i].sends", tool)
            }
        }
    }

    // Every placeholder in s must be one of the tool's template names.
    fun checkTemplate(
        s: String,
        path: String,
        tool: CardTool?,
    ) {
        // With no tool on the card the set is empty, so any placeholder at all is refused.
        val templateNames: Set<String> =
            tool?.let {
                tool.templateNames
            } ?: emptySet()
        // Only the first unknown name, in the order it appears in s, is reported.
        for (name in placeholders(s)) {
            if (name !in templateNames) {
                throw CardRefusal(path, "`$path` names {$name}, which is not one of this card's figures")
            }
        }
    }

    // The distinct names written in {braces} in s.
    fun placeholders(s: String): List<String> =
        PLACEHOLDER
            .findAll(s)
            .map { it.groupValues[1] }
            .distinct() // keeps first-seen order
            .toList()

    // 1 to 40 lowercase ASCII letters, digits or underscores, starting with a letter.
    fun isToolId(s: String): Boolean {
        // The size test runs first, so an empty string never reaches cps[0]; counting code points
        // makes a non-ASCII character one element, and it then fails the character test.
        val cps = s.codePoints().toArray()
        return cps.size in 1..40 && cps[0] in 'a'.code..'z'.code &&
            cps.all { it in 'a'.code..'z'.code || it in '0'.code..'9'.code || it == '_'.code }
    }

    /**
     * A chart gets at most 60 x values.
     */
    fun chartXs(
        from: Double,
        to: Double,
    ): List<Double> = sampleXs(from, to, 60)
    /**
     * A table gets at most 50 x values.
     */
    fun tableXs(
        from: Double,
        to: Double,
    ): List<Double> = sampleXs(from, to, 50)

    // Every whole x between the rounded ends when they fit in most, else most rounded xs spread evenly;
    // empty when the ends are not finite or out of order.
    private fun sampleXs(
        from: Double,
        to: Double,
        most: Int,
    ): List<Double> {
        val rFrom = CardExpr.roundHalfAway(from)
        val rTo = CardExpr.roundHalfAway(to)
        // !(abs <= MAX_VALUE) is true both for infinity and for NaN, so either end being
        // non-finite gives an empty list, as do reversed ends.
        if (!(abs(rFrom) <= Double.MAX_VALUE) || !(abs(rTo) <= Double.MAX_VALUE) || rTo < rFrom) return emptyList()
        val d = rTo - rFrom
        // Both ends are whole after rounding, so 1 + d counts the whole xs between them. From 0.4
        // to 10.6 with half-away rounding gives 0 and 11, and 12 ≤ 60 returns 0 to 11. From 0 to
        // 100 with most = 60, 101 > 60, so it gives 60 values it·100/59 rounded: 0, 2 (from 1.69),
        // and so on up to 100. Each step is then above 1, so the values stay distinct and
        // ascending and include both ends.
        return if (1 + d <= most) {
            (0 until (1 + d).toInt()).map { it + rFrom }
        } else {
            (0 until most).map { CardExpr.roundHalfAway(it * d / (most - 1)) + rFrom }
        }
    }

    // Reads a number written the locale's way, else as plain digits.
    fun readNumber(
        trimmed: String,
        locale: Locale,
    ): Double? {
        // The locale's NumberFormat decides grouping and decimal signs, such as "1,234.5" in US
        // English.
        val numberFormat = NumberFormat.getNumberInstance(locale)
        val position = ParsePosition(0)
        val number = numberFormat.parse(trimmed, position)
        return if (number != null && position.index == trimmed.length) {
            number.toDouble()
        } else {
            trimmed.toDoubleOrNull()
        }
    }

    // --- Reading blocks from JSON. ---

    private fun str(
        o: JSONObject,
        key: String,
        path: String,
    ): String {
        // A missing or null key reads as "", so a required text that is absent is left for check
        // to refuse through Card.str; a value that is not text is refused here.
        val value = present(o, key) ?: return ""
        return value as? String ?: throw CardRefusal("$path.$key", "`$path.$key` is not text")
    }

    /**
     * An empty string also becomes null, so "" and a missing key read the same.
     */
    private fun strOrNull(
        o: JSONObject,
        key: String,
        path: String,
    ): String? = str(o, key, path).takeIf { it.isNotEmpty() }

    private fun num(
        o: JSONObject,
        key: String,
        path: String,
    ): Double? {
        // Missing or null gives null; a present value that is not a number is refused.
        val value = present(o, key) ?: return null
        return number(value) ?: throw CardRefusal("$path.$key", "`$path.$key` is not a number")
    }

    /**
     * Unlike checkShapesObjects, an explicit null here reads as an empty list.
     */
    private fun objects(
        o: JSONObject,
        key: String,
        path: String,
    ): List<JSONObject> {
        val value = present(o, key) ?: return emptyList()
        return objectList(value, "$path.$key", "`$path.$key` is not a list of objects")
    }

    /**
     * Missing or null gives null; any value other than an object is refused.
     */
    private fun child(
        o: JSONObject,
        key: String,
        path: String,
    ): JSONObject? {
        val value = present(o, key) ?: return null
        return value as? JSONObject ?: throw CardRefusal("$path.$key", "`$path.$key` is not an object")
    }

    /**
     * decimals is cut to an Int with toInt; checkShapes has already required it to be whole.
     */
    private fun format(
        o: JSONObject,
        path: String,
    ) = ValueFormat(
        strOrNull(o, "as", path),
        strOrNull(o, "currency", path),
        num(o, "decimals", path)?.toInt(),
        strOrNull(o, "unit", path),
    )

    // Arithmetic as text; a plain number is written out, a whole one without a fraction.
    private fun expr(
        o: JSONObject,
        key: String,
        path: String,
    ): String {
        // A missing or null expr reads as "", which the table code below takes as no expr at all.
        val value = present(o, key) ?: return ""
        if (value is String) return value
        val d = number(value) ?: throw CardRefusal("$path.$key", "`$key` is not arithmetic")
        // Whole values under 1e15 go through Long so 3.0 is written "3"; at that size the Long
        // conversion is exact. Other values keep Double's form: 2.5 stays "2.5" and 1e20 becomes
        // "1.0E20".
        return if (d == CardExpr.roundHalfAway(d) && abs(d) < 1e15) {
            d.toLong().toString()
        } else {
            d.toString()
        }
    }

    // Reads a block of the given kind; any other kind reads as a checklist.
    fun read(
        kind: String,
        o: JSONObject,
        path: String,
    ): Card.Block =
        when (kind) {
            "tool" -> {
                // Chart and table are read before the tool that holds them; any text key they lack
                // reads as "".
                val chart =
                    child(o, "chart", path)?.let { chartObj ->
                        val at = "$path.chart"
                        ToolChart(
                            type = str(chartObj, "type", at),
                            x = str(chartObj, "x", at),
                            from = expr(chartObj, "from", at),
                            to = expr(chartObj, "to", at),
                            y = expr(chartObj, "y", at),
                            summary = str(chartObj, "summary", at),
                            label = strOrNull(chartObj, "label", at),
                            format = format(chartObj, at),
                        )
                    }
                val table =
                    child(o, "table", path)?.let { tableObj ->
                        val at = "$path.table"
                        ToolTable(
                            x = str(tableObj, "x", at),
                            from = expr(tableObj, "from", at),
                            to = expr(tableObj, "to", at),
                            columns =
                                objects(tableObj, "columns", at).mapIndexed { i, obj ->
                                    val columnAt = "$at.columns[$i]"
                                    // An empty expr reads as no expr.
                                    val exprText = expr(obj, "expr", columnAt)
                                    // A column keeps its expr only when it is not empty, so a
                                    // missing expr and "" both give null.
                                    ToolColumn(
                                        label = str(obj, "label", columnAt),
                                        text = strOrNull(obj, "text", columnAt),
                                        expr = exprText.takeIf { it.isNotEmpty() },
                                        format = format(obj, columnAt),
                                    )
                                },
                        )
                    }
                val tool =
                    CardTool(
                        title = strOrNull(o, "title", path),
                        inputs =
                            objects(o, "inputs", path).mapIndexed { i, obj ->
                                val at = "$path.inputs[$i]"
                                // rawValue keeps a Boolean for toggles and a Double otherwise; any
                                // other JSON value becomes null without a refusal, since
                                // checkShapes has already refused such values.
                                ToolInput(
                                    id = str(obj, "id", at),
                                    label = str(obj, "label", at),
                                    type = str(obj, "type", at),
                                    rawValue = present(obj, "value")?.let { value -> if (value is Boolean) value else number(value) },
                                    min = num(obj, "min", at),
                                    max = num(obj, "max", at),
                                    step = num(obj, "step", at),
                                    options =
                                        objects(obj, "options", at).mapIndexed { j, option ->
                                            PickOption(str(option, "label", "$at.options[$j]"), num(option, "value", "$at.options[$j]") ?: 0.0)
                                        },
                                    format = format(obj, at),
                                )
                            },
                        results =
                            objects(o, "results", path).mapIndexed { i, obj ->
                                val at = "$path.results[$i]"
                                // The id and label read as "" when missing; check and its callers
                                // must refuse them if they are needed.
                                ToolResult(str(obj, "id", at), str(obj, "label", at), expr(obj, "expr", at), format(obj, at))
                            },
                        chart = chart,
                        table = table,
                    )
                // The tool is wrapped as a block, and check later runs its range checks through
                // startVars.
                Card.Block.Tool(tool)
            }

            "steps" ->
                Card.Block.Steps(
                    CardSteps(
                        title = strOrNull(o, "title", path),
                        steps =
                            objects(o, "steps", path).mapIndexed { i, obj ->
                                CardStep(str(obj, "title", "$path.steps[$i]"), strOrNull(obj, "text", "$path.steps[$i]"))
                            },
                    ),
                )

            "quiz" ->
                Card.Block.Quiz(
                    CardQuiz(
                        title = strOrNull(o, "title", path),
                        questions =
                            objects(o, "questions", path).mapIndexed { i, obj ->
                                val at = "$path.questions[$i]"
                                // A choices value that is not an array reads as an empty list,
                                // entries that are not text become optString's text, and a missing
                                // answer reads as 0; checkShapes refuses the last two cases before
                                // this point.
                                QuizQuestion(
                                    question = str(obj, "question", at),
                                    choices = (present(obj, "choices") as? JSONArray)?.let { array -> (0 until array.length()).map { array.optString(it) } }.orEmpty(),
                                    answer = num(obj, "answer", at)?.toInt() ?: 0,
                                    why = strOrNull(obj, "why", at),
                                )
                            },
                    ),
                )

            else ->
                Card.Block.Checklist(
                    CardChecklist(
                        title = strOrNull(o, "title", path),
                        tasks =
                            objects(o, "tasks", path).mapIndexed { i, obj ->
                                val at = "$path.tasks[$i]"
                                // done reads as false when it is missing, null or not a Boolean.
                                ChecklistTask(str(obj, "title", at), strOrNull(obj, "detail", at), present(obj, "done") as? Boolean ?: false)
                            },
                    ),
                )
        }
}
