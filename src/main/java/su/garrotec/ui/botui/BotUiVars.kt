/*
 * Keeps a script UI's variables in a Compose snapshot map and changes them in three ways: merge
 * takes incoming values but keeps names edited locally, set records a local edit, and apply runs
 * an event's effects. Apply evaluates expressions against a copy of the variables made before any
 * effect runs. It then runs set, inc, toggle and list operations in that order, and every write
 * goes through set. Written values pass through clean, which trims strings, turns numbers into
 * Double and drops unsupported types, and snapshot returns the variables without service names.
 */
package su.garrotec.ui.botui

import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.snapshots.SnapshotStateMap

/**
 * Состояние UI скрипта: имя переменной -> значение.
 */
class BotUiVars(initial: Map<String, Any?>) {
    val values: SnapshotStateMap<String, Any?> =
        mutableStateMapOf<String, Any?>().also { it.putAll(initial) }

    /** Переменные, изменённые локально: [merge] их не перезаписывает. */
    private val touched = HashSet<String>()

    /**
     * Принимает свежие значения. Уже существующая переменная не перезаписывается,
     * если она изменена локально или не поменялась, — кроме ключей из [force].
     */
    fun merge(fresh: Map<String, Any?>, force: Set<String> = emptySet()) {
        for ((name, value) in fresh) {
            // A new name is always written, while an existing one is skipped when it is touched or
            // unchanged, unless it is in force. Example: with x=1 untouched, merging x=2 gives 2,
            // but after set("x", 5) merging x=2 keeps 5.
            if (values.containsKey(name) && name !in force &&
                (name in touched || values[name] == value)) {
                continue
            }
            values[name] = value
        }
    }

    /** Локальная правка: переменная помечается как изменённая. */
    fun set(name: String, value: Any?) {
        touched.add(name)
        values[name] = value
    }

    /**
     * Применяет эффекты события: set/inc/toggle/list.
     * [extra] — дополнительные локальные переменные для выражений.
     */
    fun apply(effects: BotUiEffects, extra: Map<String, Any?> = emptyMap()) {
        // The environment is copied once, so expressions in set and list effects see the values
        // from before this call; entries in extra override variables of the same name.
        val env = HashMap<String, Any?>(values).apply { putAll(extra) }

        // set — присваивание выражения
        effects.set.forEach { (name, calc) -> set(name, clean(resolve(calc, env), allowList = true)) }

        // inc — сложение с ограничением min/max, нечисловое значение считается 0
        effects.inc.forEach { inc ->
            val current = (values[inc.name] as? Number)?.toDouble() ?: (values[inc.name] as? String)?.toDoubleOrNull() ?: 0.0
            // Example: a current value of "3" (a string) with by=2 and max=4 gives 5.0, which is
            // clamped to 4.0; min is applied before max.
            var next = current + inc.by
            inc.min?.let { next = maxOf(next, it) }
            inc.max?.let { next = minOf(next, it) }
            set(inc.name, next)
        }

        // toggle
        effects.toggle.forEach { name -> set(name, !BotUiExpr.isTruthy(values[name])) }

        // list
        effects.lists.forEach { op -> applyList(op, env) }
    }

    private fun applyList(op: BotUiEffects.ListOp, env: Map<String, Any?>) {
        // The list is edited on a copy and written back by set at the end, which also marks it
        // touched; a missing or non-list value starts as an empty list.
        val items = (values[op.list] as? List<*>)?.toMutableList() ?: mutableListOf()
        when (op.kind) {
            "push" -> {
                val item = record(op.item, env) ?: return
                // With a unique key, a map item replaces the existing map item that has the same
                // value at that key, in place and even when the list is full; otherwise the item
                // is appended only while the list is below MAX_LIST.
                val unique = if (op.unique.isNotBlank() && item is Map<*, *>) {
                    items.indexOfFirst { (it as? Map<*, *>)?.get(op.unique) == item[op.unique] }
                } else -1
                when {
                    unique >= 0 -> items[unique] = item
                    else -> {
                        if (items.size >= MAX_LIST) return
                        items.add(item)
                    }
                }
            }
            "remove" -> {
                // Indices are removed from highest to lowest so that each removal leaves the
                // remaining indices valid; for matches [1, 3], index 3 is removed before index 1.
                applyListMatches(op, items, env)
                    .sortedDescending()
                    .forEach { items.removeAt(it) }
            }
            "update" -> {
                val indices = applyListMatches(op, items, env)
                indices.forEach { i ->
                    val old = items[i] as? Map<*, *> ?: return@forEach
                    // Keys become strings, and each field expression sees the old item as it;
                    // items that are not maps are left unchanged.
                    val updated = LinkedHashMap<String, Any?>(old.mapKeys { it.key.toString() })
                    val scope = env + ("it" to old)
                    op.fields.forEach { (key, calc) ->
                        updated[key] = clean(resolve(calc, scope), allowList = false)
                    }
                    items[i] = updated
                }
            }
            "clear" -> items.clear()
        }
        set(op.list, items.toList())
    }

    private fun record(raw: Any?, env: Map<String, Any?>): Any? = when (raw) {
        null -> null
        is Map<*, *> -> raw.entries.take(16).associate { (k, v) ->
            k.toString() to clean(resolve(v, env), allowList = false)
        }
        else -> clean(resolve(raw, env), allowList = false)
    }

    private fun applyListMatches(op: BotUiEffects.ListOp, items: List<Any?>, env: Map<String, Any?>): List<Int> =
        if (op.where.isNotBlank()) {
            items.indices.filter { i ->
                BotUiExpr.truthy(op.where, env + ("it" to items[i]))
            }
        } else {
            // Without where, a single index is used, and only when op.index is set and falls
            // inside the list.
            val index = BotUiExpr.number(resolve(op.index, env)).toInt()
            if (op.index != null && index in items.indices) listOf(index) else emptyList()
        }

    /** Снимок без сервисных переменных (префикс `__`). */
    fun snapshot(): Map<String, Any?> = values.filterKeys { !it.startsWith(SERVICE_PREFIX) }

    private fun resolve(value: Any?, env: Map<String, Any?>): Any? =
        if (value is BotUiCalc) BotUiExpr.eval(value.expr, env, true) else value

    /**
     * Приводит значение к допустимому виду: строки режутся до 1000 символов,
     * числа становятся Double, списки (если разрешены) — до 200 элементов,
     * мапы — до 16 ключей без вложенных мап, всё прочее становится null.
     */
    private fun clean(value: Any?, allowList: Boolean): Any? = when (value) {
        is String -> value.take(MAX_TEXT)
        is Number -> value.toDouble()
        is Boolean -> value
        is List<*> -> if (allowList) {
            // A list nested inside a list is not allowed and becomes an empty string.
            value.take(MAX_LIST).map { clean(it, allowList = false) }
        } else ""
        is Map<*, *> -> value.entries.take(16)
            .associate { (k, v) -> k.toString() to clean(v, allowList = false) }
            .filterValues { it !is Map<*, *> }
        else -> null
    }

    companion object {
        /** Префикс сервисных переменных, которые не попадают в [snapshot]. */
        const val SERVICE_PREFIX = "__"
    }
}
