/*
 * Inspects a parsed wasm module and collects one message per broken rule instead of stopping at
 * the first. Imports are checked against HostCalls by module, kind and exact type. Then the memory
 * count and start section are checked. Finally the exports are checked, with their types resolved
 * through the function index space that the imports begin.
 */
package su.garrotec.lios.wasm

import com.dylibso.chicory.wasm.WasmModule
import com.dylibso.chicory.wasm.types.ExternalType
import com.dylibso.chicory.wasm.types.FunctionImport
import com.dylibso.chicory.wasm.types.FunctionType
import com.dylibso.chicory.wasm.types.ValType

/**
 * What a cell's module must be: imports only [HostCalls] from `garrotec`, one memory of its
 * own, the exports `start`, `on_event` and `alloc`, and no code that runs on instantiation.
 */
object WasmProfile {
    private val I32 = ValType.I32
    /**
     * The three function exports a cell needs: start takes nothing, on_event takes six i32, and
     * alloc maps i32 to i32.
     */
    private val EXPORTS: Map<String, FunctionType> = mapOf(
        "start" to FunctionType.of(emptyList(), emptyList()),
        "on_event" to FunctionType.of(List(6) { I32 }, emptyList()),
        "alloc" to FunctionType.of(listOf(I32), listOf(I32)),
    )

    /** The module's problems; empty = fit for a cell. */
    fun check(module: WasmModule): List<String> {
        val problems = mutableListOf<String>()
        val types = module.typeSection()
        val imports = module.importSection()
        val importedFunctions = mutableListOf<FunctionType>()
        for (i in 0 until imports.importCount()) {
            val imp = imports.getImport(i)
            val name = "${imp.module()}.${imp.name()}"
            // Imported functions come first in the function index space, whatever their module.
            val type = (imp as? FunctionImport)?.let { types.getType(it.typeIndex()) }
            if (type != null) importedFunctions += type
            val expected = HostCalls.SIGNATURES[imp.name()]
            when {
                // Only the first failing rule is reported, so a non-garrotec import gets just the
                // module message even if its type is also wrong.
                imp.module() != "garrotec" -> problems += "импорт $name не из garrotec"
                type == null -> problems += "импорт $name — не функция"
                expected == null -> problems += "нет системного вызова ${imp.name()}"
                !sameType(expected, type) -> problems += "вызов ${imp.name()} другого типа"
            }
        }
        // A missing memory section counts as 0, so having no memory and having two or more
        // memories are both reported.
        val memories = module.memorySection().map { it.memoryCount() }.orElse(0)
        if (memories != 1) problems += "нужна ровно одна своя память, а их $memories"
        if (module.startSection().isPresent) problems += "секция start запрещена"
        val exports = module.exportSection()
        val found = HashMap<String, FunctionType>()
        for (i in 0 until exports.exportCount()) {
            val e = exports.getExport(i)
            if (e.name() == "_start") problems += "экспорт _start запрещён"
            // Non-function exports and other function names are ignored; only the three required
            // names are resolved.
            if (e.exportType() != ExternalType.FUNCTION || e.name() !in EXPORTS) continue
            val index = e.index()
            // An index below the number of imported functions points at an import. For example,
            // with 3 imports, index 5 is the module's own function 2.
            found[e.name()] = if (index < importedFunctions.size) importedFunctions[index]
            else module.functionSection().getFunctionType(index - importedFunctions.size, types)
        }
        for ((name, type) in EXPORTS) {
            val have = found[name]
            if (have == null) problems += "нет экспорта $name"
            else if (!sameType(type, have)) problems += "экспорт $name другого типа"
        }
        return problems
    }

    private fun sameType(a: FunctionType, b: FunctionType): Boolean = a.params() == b.params() && a.returns() == b.returns()
}
