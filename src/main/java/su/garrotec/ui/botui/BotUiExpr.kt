/*
 * Evaluates a small expression language against a map of variables and renders the results as
 * display text. Source text is tokenized, then a recursive-descent Parser turns the tokens into
 * nested closures over ExprScope. Compiled closures are kept in a shared cache keyed by source
 * text, and failed parses are cached too. eval runs a closure with a fresh step budget and turns
 * any failure into "". interpolate replaces each {expr} in a template through eval and format, and
 * number, same and isTruthy set how values are coerced everywhere.
 */
package su.garrotec.ui.botui

import java.time.LocalTime
import java.util.Locale
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.sqrt

object BotUiExpr {

    /**
     * Sources longer than this are not parsed; eval returns "" for them.
     */
    private const val MAX_LENGTH = 300
    /**
     * Parenthesis groups and function calls share one nesting counter. Going past this limit makes
     * the parse fail, and that failure is cached as null.
     */
    private const val MAX_DEPTH = 24
    /**
     * Each eval hands ExprScope a new one-element array starting at this value. tick() is called
     * once per list item visited by sum, count and index_of.
     */
    private const val MAX_STEPS = 5000

    // ─── public api ─────────────────────────────────────────────────────────

    private val cache = object : LinkedHashMap<String, ((ExprScope) -> Any?)?>(64, 0.75f, true) {
        // The map is built in access order (third constructor argument true), so each read
        // refreshes an entry. Once an insert pushes the size past 256, the least recently used
        // source is dropped.
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, ((ExprScope) -> Any?)?>?): Boolean =
            size > 256
    }

    /**
     * Also serves as the list of known functions: call() throws for any name not listed here. The
     * arity check runs at parse time, so a wrong argument count fails compilation, not evaluation.
     */
    private val ARITY = mapOf(
        "len" to 1..1, "sum" to 2..2, "count" to 1..2, "min" to 2..2, "max" to 2..2,
        "round" to 1..2, "contains" to 2..2, "trim" to 1..1, "at" to 2..2,
        "index_of" to 2..2, "if" to 3..3, "floor" to 1..1, "ceil" to 1..1,
        "abs" to 1..1, "rand" to 0..1, "now" to 0..0, "sin" to 1..1, "cos" to 1..1,
        "sqrt" to 1..1, "pi" to 0..0, "hour" to 0..0, "minute" to 0..0, "second" to 0..0,
    )

    /**
     * tokenize takes the first entry that matches, so the two-character operators must come before
     * their one-character prefixes. Otherwise "<=" would split into "<" and an unknown "=". A lone
     * "=", "&" or "|" matches nothing and fails the parse.
     */
    private val OPERATORS = listOf(
        "&&", "||", "==", "!=", "<=", ">=", "<", ">", "+", "-", "*", "/", "%", "!", "(", ")", ".", ",",
    )

    /**
     * Returns "" for blank or oversized input, for a source that failed to compile, and for any
     * exception thrown while running. random is passed through to the scope and gates rand().
     */
    fun eval(source: String, vars: Map<String, Any?>, random: Boolean = false): Any? {
        if (source.isBlank() || source.length > MAX_LENGTH) return ""
        val node = compiled(source) ?: return ""
        return runCatching { node(ExprScope(vars, intArrayOf(MAX_STEPS), random = random)) }.getOrDefault("")
    }

    fun truthy(source: String, vars: Map<String, Any?>): Boolean = isTruthy(eval(source, vars))

    /**
     * Strings are false only when empty or exactly "false" or "0", so "0.0" and " " count as true.
     * Values of unknown types count as true.
     */
    fun isTruthy(value: Any?): Boolean = when (value) {
        null -> false
        is Boolean -> value
        is Number -> value.toDouble() != 0.0
        is String -> value.isNotEmpty() && value != "false" && value != "0"
        is Collection<*> -> value.isNotEmpty()
        is Map<*, *> -> value.isNotEmpty()
        else -> true
    }

    // ─── interpolation ──────────────────────────────────────────────────────

    fun interpolate(text: String, vars: Map<String, Any?>): String {
        // Text with no '{' cannot contain an expression or a "{{" escape and is returned as is.
        if (!text.contains('{')) return text
        val sb = StringBuilder()
        var i = 0
        while (i < text.length) {
            val ch = text[i]
            when {
                // Doubled braces are checked before a single '{', so "{{" and "}}" give literal
                // braces. A lone '}' outside an expression is copied as is.
                text.startsWith("{{", i) -> {
                    sb.append('{')
                    i += 2
                }
                text.startsWith("}}", i) -> {
                    sb.append('}')
                    i += 2
                }
                ch == '{' -> {
                    // An expression ends at the first '}', so it cannot contain one. An unclosed
                    // '{' copies the rest of the text verbatim. With a=2, "Total: {a+1}" evaluates
                    // "a+1" to 3.0 and yields "Total: 3".
                    val end = text.indexOf('}', i + 1)
                    if (end < 0) {
                        sb.append(text, i, text.length)
                        break
                    }
                    val inner = text.substring(i + 1, end)
                    // A broken expression yields "" here because eval swallows every error.
                    sb.append(format(eval(inner, vars)))
                    i = end + 1
                }
                else -> {
                    sb.append(ch)
                    i++
                }
            }
        }
        return sb.toString()
    }

    /**
     * Whole doubles below 1e15 print without decimals: 15000.0 gives "15 000". Other doubles are
     * rounded to two places with a comma separator and trailing zeros removed. For example, 1234.5
     * becomes "1234.50", then "1234,5", then "1 234,5". 2.001 ends up as "2". Booleans print as
     * the Russian words for yes and no.
     */
    fun format(value: Any?): String = when (value) {
        null -> ""
        is Double -> if (value % 1.0 == 0.0 && abs(value) < 1e15) groupThousands(value.toLong().toString())
        else groupThousands(String.format(Locale.US, "%.2f", value).replace('.', ',').trimEnd('0').trimEnd(','))

        is Number -> groupThousands(value.toString())
        is Boolean -> if (value) "да" else "нет"
        is Collection<*> -> value.joinToString(", ") { format(it) }
        is Map<*, *> -> value.values.joinToString(" ") { format(it) }
        else -> value.toString()
    }

    /** 15000 → "15 000", 1234567 → "1 234 567"; дробная часть не трогается. */
    private fun groupThousands(number: String): String {
        // The sign is removed before grouping and the part after the first ',' is kept unchanged.
        // For "-1234567", the body reversed is "7654321". Chunking by three gives "765 432 1", and
        // reversing that gives "1 234 567", so the result is "-1 234 567".
        val negative = number.startsWith("-")
        val body = number.removePrefix("-")
        val intPart = body.substringBefore(',')
        val tail = body.substring(intPart.length)
        if (intPart.length <= 3) return number
        val grouped = intPart.reversed().chunked(3).joinToString(" ").reversed()
        return (if (negative) "-" else "") + grouped + tail
    }

    // ─── parser ─────────────────────────────────────────────────────────────

    private sealed class Token {
        /**
         * Numeric literals are always stored as Double.
         */
        data class Num(val value: Double) : Token()
        data class Str(val value: String) : Token()
        data class Name(val value: String) : Token()
        data class Op(val value: String) : Token()
    }

    /**
     * Throws IllegalArgumentException for unknown characters and unterminated strings. compiled
     * catches these and caches null.
     */
    private fun tokenize(source: String): List<Token> {
        val tokens = mutableListOf<Token>()
        var i = 0
        while (i < source.length) {
            val ch = source[i]
            when {
                ch.isWhitespace() -> i++
                ch.isDigit() || (ch == '.' && i + 1 < source.length && source[i + 1].isDigit()
                        && tokens.lastOrNull() !is Token.Name) -> {
                    val start = i
                    while (i < source.length && (source[i].isDigit() || source[i] == '.')) i++
                    tokens.add(Token.Num(source.substring(start, i).toDouble()))
                }
                ch == '\'' || ch == '"' -> {
                    // There are no escapes: a string ends at the next quote of the same kind, so
                    // the other kind of quote may appear inside. indexOf returns -1 when no
                    // closing quote exists.
                    val end = source.indexOf(ch, i + 1)
                    require(end > 0) { "строка без конца" }
                    tokens.add(Token.Str(source.substring(i + 1, end)))
                    i = end + 1
                }
                // Uses Char.isLetter, so identifiers may contain non-Latin letters.
                ch.isLetter() || ch == '_' -> {
                    val start = i
                    while (i < source.length && (source[i].isLetterOrDigit() || source[i] == '_')) i++
                    tokens.add(Token.Name(source.substring(start, i)))
                }
                else -> {
                    val op = OPERATORS.firstOrNull { source.startsWith(it, i) }
                        ?: throw IllegalArgumentException("неизвестный знак $ch")
                    tokens.add(Token.Op(op))
                    i += op.length
                }
            }
        }
        return tokens
    }

    /**
     * Precedence runs from low to high: or, and, compare, sum, product, unary, postfix, atom. Each
     * binary level loops, so chains are left-associative. pos is the shared cursor into tokens.
     */
    private class Parser(private val tokens: List<Token>) {
        private var pos = 0
        private var depth = 0

        /**
         * Leftover tokens are an error, so "1 2" fails to compile.
         */
        fun parseAll(): (ExprScope) -> Any? {
            val node = or()
            require(pos == tokens.size) { "лишнее в конце" }
            return node
        }

        /**
         * Returns the operator only when the current token is an Op among those given. It does not
         * advance the cursor.
         */
        private fun peekOp(vararg ops: String): String? =
            (tokens.getOrNull(pos) as? Token.Op)?.value?.takeIf { it in ops }

        private fun expect(op: String) {
            require(peekOp(op) != null) { "ждали $op" }
            pos++
        }

        /**
         * An identity helper that gives a lambda the closure type, so its implicit parameter is
         * ExprScope.
         */
        private fun c(run: (ExprScope) -> Any?): (ExprScope) -> Any? = run

        private fun or(): (ExprScope) -> Any? {
            var left = and()
            while (peekOp("||") != null) {
                pos++
                val first = left
                val right = and()
                // The lambda captures first rather than left. left is reassigned, and a captured
                // var would then point at this same closure and recurse. The result is a Boolean,
                // not an operand: "a || 'x'" gives true.
                left = { s: ExprScope -> isTruthy(first(s)) || isTruthy(right(s)) }
            }
            return left
        }

        private fun and(): (ExprScope) -> Any? {
            var left = compare()
            while (peekOp("&&") != null) {
                pos++
                val first = left
                val right = compare()
                left = { s: ExprScope -> isTruthy(first(s)) && isTruthy(right(s)) }
            }
            return left
        }

        private fun compare(): (ExprScope) -> Any? {
            var left = sum()
            while (true) {
                // Ordering operators compare through number(), so non-numeric strings count as
                // 0.0. Chains fold left: "1 < 2 < 3" becomes true < 3, which is 1.0 < 3.0, which
                // is true.
                val op = peekOp("==", "!=", "<", ">", "<=", ">=") ?: break
                pos++
                val first = left
                val right = sum()
                left = when (op) {
                    "<" -> c { number(first(it)) < number(right(it)) }
                    ">" -> c { number(first(it)) > number(right(it)) }
                    "<=" -> c { number(first(it)) <= number(right(it)) }
                    ">=" -> c { number(first(it)) >= number(right(it)) }
                    "==" -> c { same(first(it), right(it)) }
                    else -> c { !same(first(it), right(it)) }
                }
            }
            return left
        }

        private fun sum(): (ExprScope) -> Any? {
            var left = product()
            while (true) {
                val op = peekOp("+", "-") ?: break
                pos++
                val first = left
                val right = product()
                left = when (op) {
                    "+" -> c {
                        val a = first(it)
                        val b = right(it)
                        // If either side is a String, both are formatted and joined. A variable
                        // holding "5" plus 1 gives "51". "n: " + 1500 gives "n: 1 500".
                        if (a is String || b is String) format(a) + format(b)
                        else number(a) + number(b)
                    }

                    else -> c { number(first(it)) - number(right(it)) }
                }
            }
            return left
        }

        private fun product(): (ExprScope) -> Any? {
            var left = unary()
            while (true) {
                val op = peekOp("*", "/", "%") ?: break
                pos++
                val first = left
                val right = unary()
                left = when (op) {
                    "*" -> c { number(first(it)) * number(right(it)) }
                    "/" -> c {
                        val d = number(right(it))
                        // Division or remainder by zero yields 0.0 instead of Infinity or NaN.
                        if (d == 0.0) 0.0 else number(first(it)) / d
                    }

                    else -> c {
                        val d = number(right(it))
                        if (d == 0.0) 0.0 else number(first(it)) % d
                    }
                }
            }
            return left
        }

        private fun unary(): (ExprScope) -> Any? {
            // Prefix operators recurse, so "!!x" and "--x" work. They bind tighter than '*', so
            // "-2*3" is (-2)*3.
            if (peekOp("!") != null) {
                pos++
                val inner = unary()
                return c { !isTruthy(inner(it)) }
            }
            if (peekOp("-") != null) {
                pos++
                val inner = unary()
                return c { -number(inner(it)) }
            }
            return postfix()
        }

        /**
         * Field access works only on maps. A missing key or a non-map value gives "". Int, Long
         * and Float values are widened to Double.
         */
        private fun postfix(): (ExprScope) -> Any? {
            var node = atom()
            while (peekOp(".") != null) {
                pos++
                val field = (tokens.getOrNull(pos++) as? Token.Name)?.value
                    ?: throw IllegalArgumentException("после точки нужно имя поля")
                val left = node
                node = c { (left(it) as? Map<*, *>)?.get(field)?.let { v -> normalize(v) } ?: "" }
            }
            return node
        }

        private fun atom(): (ExprScope) -> Any? {
            // A name followed by "(" is always a call, even "true(". Other names are looked up in
            // the scope, and an unknown variable evaluates to "".
            val token = tokens.getOrNull(pos++) ?: throw IllegalArgumentException("выражение оборвано")
            return when (token) {
                is Token.Num -> c { token.value }
                is Token.Str -> c { token.value }
                is Token.Name -> when {
                    peekOp("(") != null -> call(token.value)
                    token.value == "true" -> c { true }
                    token.value == "false" -> c { false }
                    else -> c { it.lookup(token.value)?.let { v -> normalize(v) } ?: "" }
                }

                is Token.Op -> {
                    require(token.value == "(") { "неожиданный знак ${token.value}" }
                    // The counter is decremented only after ")" matches. Any failure aborts the
                    // whole parse, so an unbalanced counter is never reused.
                    require(++depth <= MAX_DEPTH) { "слишком глубоко" }
                    val inner = or()
                    expect(")")
                    depth--
                    inner
                }
            }
        }

        /**
         * The arguments are parsed before the name is checked, so an unknown function fails only
         * after its argument list has been consumed.
         */
        private fun call(name: String): (ExprScope) -> Any? {
            expect("(")
            require(++depth <= MAX_DEPTH) { "слишком глубоко" }
            val args = mutableListOf<(ExprScope) -> Any?>()
            if (peekOp(")") == null) {
                args.add(or())
                while (peekOp(",") != null) {
                    pos++
                    args.add(or())
                }
            }
            expect(")")
            depth--

            val arity = ARITY[name] ?: throw IllegalArgumentException("нет функции $name")
            require(args.size in arity) { "$name: не то число аргументов" }

            return when (name) {
                "len" -> c { size(args[0](it)).toDouble() }
                "sum" -> c {
                    // The second argument is re-run once per item with `it` bound to that item.
                    // sum(items, it.price) over maps with prices 2 and 3 gives 5.0. A value that
                    // is not a List counts as empty.
                    var total = 0.0
                    for (item in items(args[0](it))) {
                        it.tick()
                        total += number(args[1](it.with("it", normalize(item))))
                    }
                    total
                }

                "count" -> c {
                    val list = items(args[0](it))
                    // With a single argument this is the list size, with no predicate runs and no
                    // ticks.
                    if (args.size == 1) list.size.toDouble()
                    else list.count { item ->
                        it.tick()
                        isTruthy(args[1](it.with("it", normalize(item))))
                    }.toDouble()
                }

                "index_of" -> c {
                    // Yields -1.0 when no item matches.
                    items(args[0](it)).indexOfFirst { item ->
                        it.tick()
                        isTruthy(args[1](it.with("it", normalize(item))))
                    }.toDouble()
                }

                "min" -> c { min(number(args[0](it)), number(args[1](it))) }
                "max" -> c { max(number(args[0](it)), number(args[1](it))) }
                "abs" -> c { abs(number(args[0](it))) }
                "floor" -> c { floor(number(args[0](it))) }
                "ceil" -> c { ceil(number(args[0](it))) }
                "round" -> c {
                    // Places are clamped to 0..6. round(1.234, 1) scales to 12.34, Math.round
                    // gives 12, and dividing back gives 1.2. Math.round rounds halves upward, so
                    // round(2.5) gives 3.0 and round(-2.5) gives -2.0.
                    val places = if (args.size == 2) number(args[1](it)).toInt().coerceIn(0, 6) else 0
                    Math.round(number(args[0](it)) * 10.0.pow(places)) / 10.0.pow(places)
                }

                "sqrt" -> c { sqrt(abs(number(args[0](it)))) }
                "sin" -> c { kotlin.math.sin(number(args[0](it))) }
                "cos" -> c { kotlin.math.cos(number(args[0](it))) }
                "pi" -> c { PI }
                "rand" -> c {
                    // Yields "" unless eval was called with random = true. rand(n) gives a whole
                    // number from 0 up to but not including n.
                    if (!it.random) "" else {
                        if (args.isEmpty()) Math.random()
                        else floor(Math.random() * number(args[0](it)))
                    }
                }

                "now" -> c { System.currentTimeMillis().toDouble() }
                "hour" -> c { LocalTime.now().hour.toDouble() }
                "minute" -> c { LocalTime.now().minute.toDouble() }
                "second" -> c { LocalTime.now().second.toDouble() }
                "trim" -> c { format(args[0](it)).trim() }
                "contains" -> c {
                    // For a collection, this tests membership using same(). Otherwise it does a
                    // case-insensitive substring test on formatted text, so contains(12345, "2 3")
                    // is true because 12345 formats as "12 345".
                    val hay = args[0](it)
                    val needle = args[1](it)
                    if (hay is Collection<*>) hay.any { item -> same(normalize(item), needle) }
                    else format(hay).contains(format(needle), ignoreCase = true)
                }

                "if" -> c { if (isTruthy(args[0](it))) args[1](it) else args[2](it) }
                // at
                else -> c {
                    // Reached only for "at", since every other listed name has its own branch. The
                    // index is truncated to Int, and a negative or out-of-range index gives "".
                    val list = items(args[0](it))
                    list.getOrNull(number(args[1](it)).toInt())?.let { v -> normalize(v) } ?: ""
                }
            }
        }

        /**
         * Only List instances count as item sources; sets, maps and scalars become empty lists.
         */
        @Suppress("UNCHECKED_CAST")
        private fun items(value: Any?): List<Any?> = (value as? List<Any?>) ?: emptyList()

        /**
         * Scalars are measured by their formatted text, so len(1500) is the length of "1 500",
         * which is 5.
         */
        private fun size(value: Any?): Int = when (value) {
            is Collection<*> -> value.size
            is Map<*, *> -> value.size
            else -> format(value).length
        }
    }

    /**
     * The lock makes the shared cache usable from concurrent evals. containsKey tells a cached
     * failed parse (null) apart from a source never seen, so failures are not parsed again.
     */
    private fun compiled(source: String): ((ExprScope) -> Any?)? = synchronized(cache) {
        if (cache.containsKey(source)) return cache[source]
        val node = runCatching { Parser(tokenize(source)).parseAll() }.getOrNull()
        cache[source] = node
        node
    }

    /** Int, Long и Float приводятся к Double, остальное возвращается как есть. */
    internal fun normalize(value: Any?): Any? = when (value) {
        is Int -> value.toDouble()
        is Long -> value.toDouble()
        is Float -> value.toDouble()
        else -> value
    }

    /**
     * Strings lose their spaces and have ',' turned into '.' before parsing, which reverses
     * format: "1 234,5" becomes 1234.5. Unparsable text, null and maps give 0.0, and a collection
     * gives its size.
     */
    internal fun number(value: Any?): Double = when (value) {
        is Double -> value
        is Number -> value.toDouble()
        is Boolean -> if (value) 1.0 else 0.0
        is String -> value.replace(" ", "").replace(',', '.').toDoubleOrNull() ?: 0.0
        is Collection<*> -> value.size.toDouble()
        else -> 0.0
    }

    /**
     * Strings compare exactly and case-sensitively. Numbers and booleans compare numerically, so
     * true equals 1. Other scalar mixes compare formatted text: "1 500" equals 1500.0. Collections
     * and maps fall back to ==.
     */
    internal fun same(a: Any?, b: Any?): Boolean {
        if (a is String && b is String) return a == b
        if ((a is Number || a is Boolean) && (b is Number || b is Boolean)) return number(a) == number(b)
        if (a !is Collection<*> && b !is Collection<*> && a !is Map<*, *> && b !is Map<*, *>) {
            return format(a) == format(b)
        }
        return a == b
    }
}
