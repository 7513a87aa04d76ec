package su.garrotec.lios.diagnostics

/**
 * Компактный JSON, который пишется потоком: ключи идут в порядке вызовов, поэтому одинаковые
 * данные дают одинаковые байты (на этом держатся подписи каталога и манифеста обновления).
 *
 * Экранируются только `"`, `\` и символы ниже U+0020; всё остальное пишется как есть.
 * Значения: строка, Int, Long, Boolean или null; иное, как и `put` вне объекта или `value`
 * вне массива, — ошибка.
 */
class OrderedJson {
    private val out = StringBuilder()
    /** Открытые контейнеры: true — объект, false — массив. */
    private val objects = ArrayList<Boolean>()
    /** Сколько элементов уже записано в каждом открытом контейнере. */
    private val counts = ArrayList<Int>()

    /** Объект без ключа: корень или элемент массива. */
    fun obj(block: OrderedJson.() -> Unit): OrderedJson {
        element()
        open('{', '}', true, block)
        return this
    }

    fun obj(key: String, block: OrderedJson.() -> Unit): OrderedJson {
        key(key)
        open('{', '}', true, block)
        return this
    }

    fun arr(key: String, block: OrderedJson.() -> Unit): OrderedJson {
        key(key)
        open('[', ']', false, block)
        return this
    }

    fun put(key: String, value: Any?): OrderedJson {
        key(key)
        write(value)
        return this
    }

    /** Элемент массива. */
    fun value(v: Any?): OrderedJson {
        element()
        write(v)
        return this
    }

    override fun toString(): String = out.toString()

    private fun open(start: Char, end: Char, isObject: Boolean, block: OrderedJson.() -> Unit) {
        out.append(start)
        objects.add(isObject)
        counts.add(0)
        block()
        objects.removeAt(objects.lastIndex)
        counts.removeAt(counts.lastIndex)
        out.append(end)
    }

    private fun element() {
        if (objects.isEmpty()) {
            check(out.isEmpty()) { "У JSON уже есть корень" }
            return
        }
        check(!objects.last()) { "Значение без ключа внутри объекта" }
        comma()
    }

    private fun key(k: String) {
        check(objects.isNotEmpty() && objects.last()) { "Ключ «$k» вне объекта" }
        comma()
        string(k)
        out.append(':')
    }

    private fun comma() {
        val n = counts.last()
        if (n > 0) out.append(',')
        counts[counts.lastIndex] = n + 1
    }

    private fun write(v: Any?) {
        when (v) {
            null -> out.append("null")
            is String -> string(v)
            is Boolean, is Int, is Long -> out.append(v.toString())
            else -> throw IllegalArgumentException("OrderedJson не пишет ${v.javaClass.simpleName}")
        }
    }

    private fun string(s: String) {
        out.append('"')
        for (c in s) {
            when {
                c == '"' -> out.append("\\\"")
                c == '\\' -> out.append("\\\\")
                c == '\n' -> out.append("\\n")
                c == '\r' -> out.append("\\r")
                c == '\t' -> out.append("\\t")
                c < ' ' -> out.append("\\u").append(String.format("%04x", c.code))
                else -> out.append(c)
            }
        }
        out.append('"')
    }
}
