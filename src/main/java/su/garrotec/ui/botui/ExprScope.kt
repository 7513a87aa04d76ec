package su.garrotec.ui.botui

/**
 * Окружение вычисления: переменные состояния, локальный биндинг
 * (переопределяет переменную с тем же именем) и бюджет шагов,
 * общий для всех вложенных областей.
 */
internal class ExprScope(
    val vars: Map<String, Any?>,
    val budget: IntArray,
    val local: String? = null,
    val localValue: Any? = null,
    val parent: ExprScope? = null,
    val random: Boolean = false,
) {
    /** Ищет имя по цепочке локальных биндингов, затем в переменных. */
    fun lookup(name: String): Any? {
        var scope: ExprScope? = this
        while (scope != null) {
            // The innermost binding wins, then outer ones, then vars.
            if (scope.local == name) return scope.localValue
            scope = scope.parent
        }
        return vars[name]
    }

    fun with(name: String, value: Any?) = ExprScope(vars, budget, name, value, this, random)

    /** Один шаг интерпретации; бросает исключение, когда бюджет исчерпан. */
    fun tick() {
        // All scopes made by with share this counter, so nested bindings spend one budget. A
        // budget of n allows n ticks.
        budget[0]--
        if (budget[0] < 0) {
            throw IllegalStateException("слишком долго")
        }
    }
}
