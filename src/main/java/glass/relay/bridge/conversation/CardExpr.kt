package glass.relay.bridge.conversation

import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.exp
import kotlin.math.floor
import kotlin.math.ln
import kotlin.math.log10
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.sign
import kotlin.math.sqrt
import kotlin.math.truncate

/**
 * A small arithmetic expression over named variables, parsed once and then
 * evaluated against a map of values.
 *
 * Truth is nonzero: a condition, `!`, `&&` and `||` treat any value other
 * than 0 as true, and comparisons and logic produce 1 or 0.
 *
 * The source is encoded as UTF-8 before it is walked and the walk is in
 * bytes, so every offset in a [Refusal] is a byte offset. The number lexer
 * reads ASCII digits only.
 *
 * # The grammar
 *
 *     expr  := disj ( "?" expr ":" expr )?
 *     disj  := conj ( "||" conj )*              short-circuit, 1 or 0
 *     conj  := eq   ( "&&" eq   )*              short-circuit, 1 or 0
 *     eq    := cmp  ( ("=="|"!=") cmp )*        exactly equal
 *     cmp   := add  ( ("<"|"<="|">"|">=") add )*
 *     add   := mul  ( ("+"|"-") mul )*
 *     mul   := unary ( ("*"|"/"|"%") unary )*
 *     unary := ("-"|"+"|"!") unary  |  power
 *     power := atom ( "^" unary )?              right-assoc; -x^2 is -(x^2)
 *     atom  := number | name
 *            | name "(" args ")"                must be a known function
 *            | "(" expr ")"
 *
 * Nesting is bounded by [MAX_DEPTH]. Parsing is strict: anything outside
 * this grammar is refused with a reason and the offset where it went wrong.
 */
class CardExpr private constructor(private val root: Node) {

    /** The variables it reads, in order of first use. */
    val names: List<String> get() {
        // Each name is listed once, at its first use in a depth-first walk: conditions before
        // branches, left before right.
        val out = ArrayList<String>()
        fun walk(n: Node) {
            when (n) {
                is Node.Num -> {}
                is Node.Name -> if (n.s !in out) out.add(n.s)
                is Node.Unary -> walk(n.x)
                is Node.Binary -> { walk(n.l); walk(n.r) }
                is Node.Cond -> { walk(n.c); walk(n.a); walk(n.b) }
                is Node.Call -> n.args.forEach(::walk)
            }
        }
        walk(root)
        return out
    }

    /** Evaluates with the given variables; a variable missing from [vars] reads as NaN. */
    fun value(vars: Map<String, Double>): Double = eval(root, vars)

    sealed class Node {
        class Num(val v: Double) : Node()
        class Name(val s: String) : Node()
        class Unary(val op: String, val x: Node) : Node()
        class Binary(val op: String, val l: Node, val r: Node) : Node()
        class Cond(val c: Node, val a: Node, val b: Node) : Node()
        class Call(val fn: String, val args: List<Node>) : Node()
    }

    enum class Kind { End, Number, Name, Op, Bad }

    /**
     * `at` is the byte offset where the token starts. `number` is meaningful only for Kind.Number.
     */
    class Token(val kind: Kind, val text: String, val number: Double = 0.0, val at: Int)

    private class Parser(val src: ByteArray) {
        var pos = 0
        var tok = Token(Kind.End, "", 0.0, 0)

        // Longest first so "<=" is one operator and not "<" and then "=".
        companion object {
            val OPS = listOf("&&", "||", "==", "!=", "<=", ">=", "+", "-", "*", "/",
                "%", "^", "<", ">", "!", "?", ":", "(", ")", ",")
                .map { it to it.toByteArray(Charsets.UTF_8) }

            fun isDigit(c: Byte) = c in '0'.code.toByte()..'9'.code.toByte()
            // Names are lowercase ASCII only. An uppercase letter matches nothing in OPS and
            // becomes a Bad token.
            fun isNameStart(c: Byte) = c in 'a'.code.toByte()..'z'.code.toByte() || c == '_'.code.toByte()
            fun isNamePart(c: Byte) = isNameStart(c) || isDigit(c)
        }

        fun text(from: Int, to: Int) = String(src, from, to - from, Charsets.UTF_8)

        fun next() {
            // Only spaces and tabs are skipped. A newline or any other whitespace becomes a Bad
            // token.
            while (pos < src.size && (src[pos] == ' '.code.toByte() || src[pos] == '\t'.code.toByte())) pos++
            val start = pos
            if (start >= src.size) { tok = Token(Kind.End, "", 0.0, start); return }
            val c = src[start]
            if (isDigit(c) || c == '.'.code.toByte()) {
                // There is no exponent form: "1e5" lexes as the number 1 followed by the name
                // "e5", and the parse then refuses "e5" as trailing input.
                while (pos < src.size && isDigit(src[pos])) pos++
                val intDigits = pos > start
                // ".5" lexes as a number, but "3." is refused whole, because at least one digit
                // must follow a dot.
                if (pos < src.size && src[pos] == '.'.code.toByte()) {
                    pos++
                    val before = pos
                    while (pos < src.size && isDigit(src[pos])) pos++
                    if (pos == before) { tok = Token(Kind.Bad, text(start, pos), 0.0, start); return }
                } else if (!intDigits) {
                    tok = Token(Kind.Bad, ".", 0.0, start); return
                }
                // The text is only digits and at most one dot. An over-long literal parses to
                // Infinity rather than null.
                val number = text(start, pos).toDoubleOrNull()
                if (number == null) { tok = Token(Kind.Bad, text(start, pos), 0.0, start); return }
                tok = Token(Kind.Number, text(start, pos), number, start)
                return
            }
            if (isNameStart(c)) {
                while (pos < src.size && isNamePart(src[pos])) pos++
                tok = Token(Kind.Name, text(start, pos), 0.0, start)
                return
            }
            for ((op, bytes) in OPS) {
                if (pos + bytes.size <= src.size) {
                    var hit = true
                    for (i in bytes.indices) if (src[pos + i] != bytes[i]) { hit = false; break }
                    if (hit) {
                        pos += bytes.size
                        tok = Token(Kind.Op, op, 0.0, start)
                        return
                    }
                }
            }
            // A UTF-8 sequence stays whole in the refusal's text.
            val rest = String(src, pos, (src.size - pos).coerceAtMost(4), Charsets.UTF_8)
            val length = Character.charCount(rest.codePointAt(0))
            tok = Token(Kind.Bad, rest.take(length), 0.0, start)
        }

        fun fail(expected: String): Refusal = when (tok.kind) {
            Kind.End -> Refusal(tok.at, "it ends too soon: $expected")
            Kind.Bad -> Refusal(tok.at, "\"${tok.text}\" is not arithmetic")
            else -> Refusal(tok.at, "\"${tok.text}\": $expected")
        }

        fun isOp(vararg ops: String) = tok.kind == Kind.Op && tok.text in ops

        // Refuses once nesting passes MAX_DEPTH, before the recursion can
        // exhaust the stack.
        fun deeper(depth: Int) {
            if (depth > MAX_DEPTH) throw Refusal(tok.at, "it nests more than $MAX_DEPTH deep")
        }

        fun cond(depth: Int): Node {
            deeper(depth)
            val c = or(depth)
            if (!isOp("?")) return c
            next()
            // The condition is parsed by or(), so a `?` inside a condition needs parentheses. Both
            // branches are full expressions, so "a ? 1 : b ? 2 : 3" groups as a ? 1 : (b ? 2 : 3),
            // and each chained `?` adds one to the depth.
            val a = cond(depth + 1)
            if (!isOp(":")) throw fail("a `?` needs its `:`")
            next()
            val b = cond(depth + 1)
            return Node.Cond(c, a, b)
        }

        // Left-associative: a chain of operators of one level folds into a
        // left-leaning tree instead of recursing.
        inline fun binary(depth: Int, ops: List<String>, sub: (Int) -> Node): Node {
            var l = sub(depth)
            while (tok.kind == Kind.Op && tok.text in ops) {
                val op = tok.text
                next()
                // Each operand starts at the same depth, so a long flat chain such as 1+1+...+1
                // never reaches MAX_DEPTH.
                l = Node.Binary(op, l, sub(depth))
            }
            return l
        }

        fun or(d: Int) = binary(d, listOf("||")) { and(it) }
        fun and(d: Int) = binary(d, listOf("&&")) { eq(it) }
        fun eq(d: Int) = binary(d, listOf("==", "!=")) { cmp(it) }
        fun cmp(d: Int) = binary(d, listOf("<", "<=", ">", ">=")) { add(it) }
        fun add(d: Int) = binary(d, listOf("+", "-")) { mul(it) }
        fun mul(d: Int) = binary(d, listOf("*", "/", "%")) { unary(it) }

        // Signs nest by recursion, and each one counts toward the depth.
        fun unary(depth: Int): Node {
            deeper(depth)
            if (isOp("-", "+", "!")) {
                val op = tok.text
                next()
                // "--x" and "!-x" both parse, and each sign spends one level of depth.
                return Node.Unary(op, unary(depth + 1))
            }
            return power(depth)
        }

        // Right-associative: the exponent is a unary, so `2^3^2` is
        // `2^(3^2)` and `x^-1` parses.
        fun power(depth: Int): Node {
            val b = atom(depth)
            if (!isOp("^")) return b
            next()
            // Because unary() wraps power(), `-x^2` is -(x^2), while `2^-1` is 0.5.
            return Node.Binary("^", b, unary(depth + 1))
        }

        fun atom(depth: Int): Node {
            when (tok.kind) {
                Kind.Number -> { val v = tok.number; next(); return Node.Num(v) }
                Kind.Name -> {
                    val name = tok.text
                    val at = tok.at
                    next()
                    if (!isOp("(")) return Node.Name(name)
                    // Only a name followed by `(` must be a function. A bare "abs" or "foo" is
                    // read as a variable. The refusal points at the name, not at the `(`.
                    val arity = ARITY[name] ?: throw Refusal(at, "$name() is not a function here")
                    next()
                    val args = ArrayList<Node>()
                    while (true) {
                        // Each argument is a full expression, including `?:`. "max()" is refused
                        // here, because `)` cannot start an atom.
                        args.add(cond(depth + 1))
                        if (!isOp(",")) break
                        next()
                    }
                    if (!isOp(")")) throw fail("$name( needs a `,` or its `)`")
                    next()
                    val most = arity.second
                    // Argument counts are checked only after the closing `)`, so a malformed
                    // argument list is reported before a wrong count.
                    if (args.size < arity.first || most != null && args.size > most) {
                        throw Refusal(at, "$name() does not take ${args.size} numbers")
                    }
                    return Node.Call(name, args)
                }
                else -> if (isOp("(")) {
                    next()
                    val v = cond(depth + 1)
                    if (!isOp(")")) throw fail("a `(` needs its `)`")
                    next()
                    return v
                } else throw fail("a number, a name or `(` was expected")
            }
        }
    }

    companion object {
        /** How deeply conditions, calls, parentheses and signs may nest
         *  before a parse is refused. */
        internal const val MAX_DEPTH = 32

        /** The function names a formula may call. */
        val FUNCTIONS = listOf("abs", "ceil", "clamp", "exp", "floor", "ln",
            "log10", "max", "min", "pow", "round", "sqrt")

        /** Function name to its least and most argument counts; null for no most. */
        internal val ARITY: Map<String, Pair<Int, Int?>> = mapOf(
            "abs" to (1 to 1), "ceil" to (1 to 1), "clamp" to (3 to 3),
            "exp" to (1 to 1), "floor" to (1 to 1), "ln" to (1 to 1),
            "log10" to (1 to 1), "max" to (1 to null), "min" to (1 to null),
            "pow" to (2 to 2), "round" to (1 to 2), "sqrt" to (1 to 1),
        )

        /** Parses. Refuses with a precise reason rather than say the wrong thing. */
        fun parse(source: String): CardExpr {
            val parser = Parser(source.toByteArray(Charsets.UTF_8))
            parser.next()
            // A source that is empty or holds only spaces and tabs is refused at offset 0.
            if (parser.tok.kind == Kind.End) throw Refusal(0, "it is empty")
            val root = parser.cond(0)
            // Trailing input such as "1 2" is refused at the offset of the first extra token.
            if (parser.tok.kind != Kind.End) throw parser.fail("nothing more was expected")
            return CardExpr(root)
        }

        /**
         * Only a Refusal becomes null. Any other exception still propagates.
         */
        fun parseOrNull(source: String): CardExpr? = try {
            parse(source)
        } catch (e: Refusal) {
            null
        }

        private fun eval(n: Node, vars: Map<String, Double>): Double = when (n) {
            is Node.Num -> n.v
            is Node.Name -> vars[n.s] ?: Double.NaN
            is Node.Unary -> {
                val x = eval(n.x, vars)
                // Unary `+` falls to the else branch and returns x unchanged.
                when (n.op) { "-" -> -x; "!" -> if (truth(x)) 0.0 else 1.0; else -> x }
            }
            is Node.Binary -> binary(n, vars)
            is Node.Cond -> if (truth(eval(n.c, vars))) eval(n.a, vars) else eval(n.b, vars)
            is Node.Call -> call(n.fn, n.args.map { eval(it, vars) })
        }

        /**
         * NaN counts as true here because NaN != 0.0 holds. A missing variable therefore takes the
         * `?` branch, passes `&&`, and gives 0 under `!`.
         */
        private fun truth(v: Double) = v != 0.0

        private fun binary(n: Node.Binary, vars: Map<String, Double>): Double {
            // Short-circuit: the right side is evaluated only when the left
            // does not already decide.
            when (n.op) {
                "||" -> return if (truth(eval(n.l, vars)) || truth(eval(n.r, vars))) 1.0 else 0.0
                "&&" -> return if (truth(eval(n.l, vars)) && truth(eval(n.r, vars))) 1.0 else 0.0
            }
            val a = eval(n.l, vars)
            val b = eval(n.r, vars)
            // Division by zero gives an infinity or NaN rather than an exception. `%` keeps the
            // dividend's sign: -7 % 3 is -1.
            return when (n.op) {
                "+" -> a + b
                "-" -> a - b
                "*" -> a * b
                "/" -> a / b
                "%" -> a % b
                "^" -> goPow(a, b)
                "<" -> if (a < b) 1.0 else 0.0
                "<=" -> if (a <= b) 1.0 else 0.0
                ">" -> if (a > b) 1.0 else 0.0
                ">=" -> if (a >= b) 1.0 else 0.0
                "==" -> if (a == b) 1.0 else 0.0
                "!=" -> if (a != b) 1.0 else 0.0
                else -> Double.NaN
            }
        }

        // Math.pow gives NaN for 1 to a NaN or infinite power and for -1 to
        // an infinite one; these answer 1 instead.
        internal fun goPow(a: Double, b: Double) = when {
            a == 1.0 -> 1.0
            a == -1.0 && b.isInfinite() -> 1.0
            else -> a.pow(b)
        }

        private fun call(fn: String, a: List<Double>): Double = when (fn) {
            "min" -> if (a.any { it.isNaN() }) Double.NaN else a.reduce { x, y -> if (y < x) y else x }
            "max" -> if (a.any { it.isNaN() }) Double.NaN else a.reduce { x, y -> if (x < y) y else x }
            "clamp" -> if (a.any { it.isNaN() }) Double.NaN else {
                // Raises a[0] to a[1], then caps it at a[2]; the cap wins
                // when the bounds cross.
                val lo = if (a[1] >= a[0]) a[1] else a[0]
                // clamp(-3, 0, 10) gives 0, clamp(5, 0, 10) gives 5, and with crossed bounds
                // clamp(5, 8, 2) gives 2.
                if (a[2] < lo) a[2] else lo
            }
            "abs" -> abs(a[0])
            "round" -> if (a.size == 1) roundHalfAway(a[0]) else {
                // The place count is itself rounded first, so 1.5 places means 2.
                val places = roundHalfAway(a[1])
                if (places.isNaN()) {
                    Double.NaN
                } else {
                    // Places are held to 0 through 10.
                    val f = 10.0.pow(max(0.0, min(10.0, places)))
                    // round(3.14159, 2) scales by 100 to 314.159, rounds to 314, and divides back
                    // to 3.14. Places of -3 act as 0, and places of 15 act as 10.
                    roundHalfAway(a[0] * f) / f
                }
            }
            "floor" -> floor(a[0])
            "ceil" -> ceil(a[0])
            "sqrt" -> sqrt(a[0])
            "ln" -> ln(a[0])
            "log10" -> log10(a[0])
            "exp" -> exp(a[0])
            "pow" -> goPow(a[0], a[1])
            else -> Double.NaN
        }

        /** Rounds to a whole number with ties away from zero; NaN and the
         *  infinities come back as they are. */
        fun roundHalfAway(x: Double): Double {
            if (!x.isFinite()) return x
            val t = truncate(x)
            // Ties go away from zero: 2.5 gives 3, -2.5 gives -3 (t is -2, sign is -1), and 2.4
            // gives 2.
            return if (abs(x - t) < 0.5) t else t + x.sign
        }
    }

    class Refusal(val at: Int, message: String) : Exception(message)
}
