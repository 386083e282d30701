package glass.relay.bridge.conversation

import java.text.NumberFormat
import java.util.Locale

/** An interactive tool in a card: inputs the reader adjusts, results worked out from them by the
 *  card's own formulas, and an optional chart and table that follow those values. */
data class CardTool(
    val title: String?,
    val inputs: List<ToolInput>,
    val results: List<ToolResult>,
    val chart: ToolChart?,
    val table: ToolTable? = null
) {

    /**
     * Names a template may use: the non-toggle inputs and the results.
     **/
    val templateNames: Set<String>
        get() = (inputs.filter { it.kind != ToolInput.Kind.Toggle }.map { it.id } + results.map { it.id }).toSet()

    /**
     * What every input reads before the user has touched anything. On a clash of ids the first
     * declaration wins.
     **/
    val startValues: Map<String, Double>
        get() {
            val byName = LinkedHashMap<String, Double>()
            for (input in inputs) {
                byName.putIfAbsent(input.id, input.startValue)
            }
            return byName
        }

    /**
     * The inputs, snapped to their own grid (or at their start value when not given), followed by
     * each result in order, every one allowed to read the ones above it. A result whose formula does
     * not parse is NaN.
     **/
    fun evaluate(values: Map<String, Double>): Map<String, Double> {
        val byName = LinkedHashMap<String, Double>()
        for (input in inputs) {
            // An input left out of `values` falls back to its start value, so every result always
            // sees every input.
            byName[input.id] = values[input.id]?.let { input.snapped(it) } ?: input.startValue
        }
        for (result in results) {
            // Results are added in declaration order, so a formula can read inputs and the results
            // above it.
            byName[result.id] = CardExpr.parseOrNull(result.expr)?.value(byName) ?: Double.NaN
        }
        return byName
    }

    /**
     * Fills the placeholders with the inputs' and results' own formatting.
     **/
    fun fill(template: String, vars: Map<String, Double>, locale: Locale = Locale.getDefault()): String {
        val out = StringBuilder()
        var at = 0
        CardLive.PLACEHOLDER.findAll(template).forEach { m ->
            out.append(template, at, m.range.first)
            val name = m.groupValues[1]
            val input = inputs.find { it.id == name }
            val result = results.find { it.id == name }
            // A placeholder naming neither an input nor a result is kept as written.
            out.append(
                when {
                    // A toggle input skips this branch. Unless a result has the same id, its
                    // placeholder is kept as written, in line with `templateNames`.
                    input != null && input.kind != ToolInput.Kind.Toggle ->
                        input.display(vars[name] ?: Double.NaN, locale)
                    result != null -> result.format.text(vars[name] ?: Double.NaN, locale)
                    else -> m.value
                }
            )
            at = m.range.last + 1
        }
        out.append(template, at, template.length)
        return out.toString()
    }

    /**
     * The curve at the values on screen. `y` is recomputed per `x` through the one name the chart
     * declared.
     **/
    fun chart(vars: Map<String, Double>, locale: Locale = Locale.getDefault()): CardChart? {
        val c = chart ?: return null
        // An unknown type is no chart rather than a wrong one.
        val kind = CardChart.Kind.wire(c.type) ?: return null
        val from = CardExpr.parseOrNull(c.from) ?: return null
        val to = CardExpr.parseOrNull(c.to) ?: return null
        val y = CardExpr.parseOrNull(c.y) ?: return null
        val xs = CardLive.chartXs(from.value(vars), to.value(vars))
        // A line needs at least two points.
        if (xs.size < if (kind == CardChart.Kind.Line) 2 else 1) return null

        // This works on a copy, so setting the chart's x for each point never changes the caller's
        // map.
        val at = HashMap<String, Double>(vars)
        val points = ArrayList<CardPoint>()
        for (x0 in xs) {
            val x = x0.toDouble()
            at[c.x] = x
            val yv = y.value(at)
            // Any point that is not a finite number drops the whole chart.
            if (!yv.isFinite()) return null
            // With a percent style, a value of 0.25 is plotted as 25 and the unit becomes "%".
            points.add(CardPoint(pointLabel(x, locale), if (c.format.style == "percent") yv * 100 else yv))
        }
        return CardChart(
            kind,
            null,
            points,
            fill(c.summary, vars, locale),
            if (c.format.style == "percent") "%" else c.format.unit,
            null,
        )
    }

    /** The chart's summary with its placeholders filled. No chart, no line. */
    fun chartSummary(vars: Map<String, Double>, locale: Locale = Locale.getDefault()): String? =
        chart?.let { fill(it.summary, vars, locale) }

    /** A point's label: the whole number, or the chart's `label` with `{x}` replaced by it. */
    internal fun pointLabel(x: Double, locale: Locale): String {
        // No fraction digits: in an English locale, 1234.6 is shown as "1,235".
        val number = NumberFormat.getNumberInstance(locale).apply { maximumFractionDigits = 0 }
            .format(if (x == 0.0) 0.0 else x)
        val c = chart ?: return number
        val label = c.label ?: return number
        // Only the placeholder named after the chart's x is replaced. With x "t", the label "Year
        // {t}" and a point of 3, the label is "Year 3".
        return label.replace("{${c.x}}", number)
    }

    /** The table at the values on screen, or null when there is no table, its range does not
     *  parse, or it has no rows.
     *
     *  A `text` column is a filled sentence with the row's point in place of `{x}`; any other
     *  column is its formula worked out at the row's point. */
    fun table(vars: Map<String, Double>, locale: Locale = Locale.getDefault()): CardTable? {
        val t = table ?: return null
        val from = CardExpr.parseOrNull(t.from) ?: return null
        val to = CardExpr.parseOrNull(t.to) ?: return null
        val xs = CardLive.tableXs(from.value(vars), to.value(vars))
        if (xs.isEmpty()) return null

        // Formulas are parsed once, outside the row loop. A text column, or a formula that does
        // not parse, is null and renders NaN.
        val exprs = t.columns.map { c -> c.expr?.let(CardExpr::parseOrNull) }
        val at = HashMap<String, Double>(vars)
        val rows = ArrayList<List<String>>()
        for (x0 in xs) {
            val x = x0.toDouble()
            at[t.x] = x
            val row = ArrayList<String>()
            t.columns.forEachIndexed { i, c ->
                row.add(when {
                    // The row's point goes in first, without thousands grouping (2030, not
                    // "2,030"). The sentence is then filled from the tool's own names, where the
                    // table's x no longer appears.
                    c.text != null -> fill(c.text.replace("{${t.x}}", pointNumber(x, locale)), at, locale)
                    else -> c.format.text(exprs[i]?.value(at) ?: Double.NaN, locale)
                })
            }
            rows.add(row)
        }
        // Alignment follows the column type: words start-aligned, numbers end-aligned.
        return CardTable(null, t.columns.map { CardColumn(it.label, if (it.text == null) "end" else "start") }, rows)
    }

    /** The point as a whole number without a thousands group. */
    internal fun pointNumber(x: Double, locale: Locale): String =
        NumberFormat.getNumberInstance(locale).apply { isGroupingUsed = false; maximumFractionDigits = 0 }
            .format(if (x == 0.0) 0.0 else x)

    /**
     * Checks the tool and returns the values at the start. Every formula is evaluated at them, so
     * one that reads a name not declared above it, or that is not a number there, is refused.
     **/
    @Throws(CardRefusal::class)
    internal fun startVars(path: String): Map<String, Double> {
        // Between 1 and 6 inputs and between 1 and 4 results are allowed.
        if (inputs.size !in 1..6) throw CardRefusal("$path.inputs", "`$path.inputs` has ${inputs.size}")
        if (results.size !in 1..4) throw CardRefusal("$path.results", "`$path.results` has ${results.size}")
        val vars = LinkedHashMap<String, Double>()

        // An id must be a valid tool id and not already declared.
        @Throws(CardRefusal::class)
        fun taken(id: String, at: String) {
            if (!CardLive.isToolId(id)) throw CardRefusal(at, "`$at` is \"$id\"")
            if (vars.containsKey(id)) throw CardRefusal(at, "the name \"$id\" is used twice")
        }

        inputs.forEachIndexed { i, input ->
            val ip = "$path.inputs[$i]"
            val id = input.id
            taken(id, "$ip.id")
            Card.str(input.label, "$ip.label", 40, false, false)
            if (input.kind == null) throw CardRefusal("$ip.type", "`$ip.type` is \"${input.type}\"")
            input.check(ip)
            // An id is recorded only after `taken` passes, so an input and a result can never
            // share a name.
            vars[id] = input.startValue
        }
        results.forEachIndexed { i, r ->
            val rp = "$path.results[$i]"
            taken(r.id, "$rp.id")
            Card.str(r.label, "$rp.label", 40, false, false)
            r.format.check(rp)
            // `vars` holds only the names declared so far, so a formula that reads a later result
            // is refused here.
            val value = Companion.expr(r.expr, "$rp.expr", vars, null)
            if (!value.isFinite()) throw CardRefusal("$rp.expr", "`$rp.expr` is not a number at the start")
            vars[r.id] = value
        }
        // The chart and table are checked after every result, so their formulas may read any name
        // of the tool.
        chart?.let { check(it, "$path.chart", vars) }
        table?.let { check(it, "$path.table", vars) }
        return vars
    }

    /**
     * A column is EITHER a sentence ({placeholders} by name, the table's x for the row's point) or a
     * formula worked out at every row.
     **/
    @Throws(CardRefusal::class)
    private fun check(t: ToolTable, p: String, vars: Map<String, Double>) {
        if (!CardLive.isToolId(t.x)) throw CardRefusal("$p.x", "`$p.x` is \"${t.x}\"")
        // The per-row x is written into the same map as the tool's names, so it must not hide one
        // of them.
        if (vars.containsKey(t.x)) throw CardRefusal("$p.x", "`$p.x` is already a name of this tool")
        val from = Companion.expr(t.from, "$p.from", vars, null)
        val to = Companion.expr(t.to, "$p.to", vars, null)
        // This uses the same row count as `table`, so a table accepted here has rows at the start
        // values.
        val xs = CardLive.tableXs(from, to)
        if (xs.isEmpty()) throw CardRefusal("$p.to", "`$p` has no rows at the start")
        if (t.columns.size !in 1..8) throw CardRefusal("$p.columns", "`$p.columns` has ${t.columns.size}")
        t.columns.forEachIndexed { i, c ->
            val cp = "$p.columns[$i]"
            Card.str(c.label, "$cp.label", 60, false, false)
            val text = c.text; val expr = c.expr
            if (text != null && expr != null) throw CardRefusal("$cp.text", "`$cp` has both `text` and `expr`")
            if (text != null) {
                // A text column takes no format.
                if (!c.format.isEmpty) throw CardRefusal("$cp.as", "`$cp` is words")
                Card.str(text, "$cp.text", 120, false, false)
                for (name in CardLive.placeholders(text))
                    // A sentence may name the table's x and anything in `templateNames`, but no
                    // toggle input.
                    if (name != t.x && name !in templateNames) throw CardRefusal("$cp.text", "`$cp.text` names {$name}")
            } else {
                if (expr == null) throw CardRefusal("$cp.expr", "`$cp` needs `text` or `expr`")
                c.format.check(cp)
                // At every row, not just the first.
                val at = HashMap<String, Double>(vars)
                for (x0 in xs) {
                    val x = x0.toDouble()
                    at[t.x] = x
                    // The table's x is passed as the one extra name the formula may read.
                    if (!Companion.expr(expr, "$cp.expr", at, t.x).isFinite())
                        throw CardRefusal("$cp.expr", "`$cp.expr` is not a number at $x")
                }
            }
        }
    }

    private fun check(c: ToolChart, p: String, vars: Map<String, Double>) {
        if (c.type !in CardRich.CHART_TYPES) throw CardRefusal("$p.type", "`$p.type` is \"${c.type}\"")
        if (!CardLive.isToolId(c.x)) throw CardRefusal("$p.x", "`$p.x` is \"${c.x}\"")
        if (vars.containsKey(c.x)) throw CardRefusal("$p.x", "`$p.x` is already a name of this tool")
        val from = Companion.expr(c.from, "$p.from", vars, null)
        val to = Companion.expr(c.to, "$p.to", vars, null)
        val xs = CardLive.chartXs(from, to)
        // The raw type string is compared here. `chart()` tests the same rule with `Kind.Line`.
        if (xs.size < if (c.type == "line") 2 else 1)
            throw CardRefusal("$p.to", "`$p` has ${xs.size} points at the start")

        // Every point, not just the first.
        val at = HashMap<String, Double>(vars)
        for (x0 in xs) {
            val x = x0.toDouble()
            at[c.x] = x
            // The chart's x is the only name allowed beyond those declared.
            if (!Companion.expr(c.y, "$p.y", at, c.x).isFinite())
                throw CardRefusal("$p.y", "`$p.y` is not a number at $x")
        }
        c.format.check(p)
        // The summary is required, even though an empty string is valid JSON.
        if (c.summary.isEmpty()) throw CardRefusal("$p.summary", "`$p.summary` is required")
        Card.str(c.summary, "$p.summary", 240, false, false)
        CardLive.checkTemplate(c.summary, "$p.summary", this)
        Card.str(c.label ?: "", "$p.label", 24, true, false)
        // The label may only name the chart's x.
        for (name in CardLive.placeholders(c.label ?: ""))
            if (name != c.x) throw CardRefusal("$p.label", "`$p.label` names {$name}")
    }

    private companion object {
        @Throws(CardRefusal::class)
        fun expr(s: String, path: String, vars: Map<String, Double>, x: String?): Double {
            // Text longer than 400 characters is refused before parsing.
            if (s.length > 400) throw CardRefusal(path, "`$path` is ${s.length} characters")
            val parsed = try { CardExpr.parse(s) }
            catch (e: CardExpr.Refusal) { throw CardRefusal(path, "`$path` cannot be worked out") }
            for (name in parsed.names)
                if (name !in vars && name != x)
                    throw CardRefusal(path, "`$path` reads \"$name\", which this tool does not have above it")
            return parsed.value(vars)
        }
    }
}
