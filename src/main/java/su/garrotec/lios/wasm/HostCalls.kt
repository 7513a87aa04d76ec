/*
 * Lists, by name, the exact wasm function type of each garrotec host call. WasmProfile compares a
 * module's imports against this table.
 */
package su.garrotec.lios.wasm

import com.dylibso.chicory.wasm.types.FunctionType
import com.dylibso.chicory.wasm.types.ValType

/** The `garrotec` host calls a cell offers, with their exact wasm types. */
object HostCalls {
    private val I32 = ValType.I32

    /**
     * Every parameter is i32. The result is one i32 by default, and a null result means no return
     * value, so sig(2, null) is (i32, i32) -> ().
     */
    private fun sig(params: Int, result: ValType? = I32): FunctionType =
        FunctionType.of(List(params) { I32 }, listOfNotNull(result))

    /**
     * now_ms is the only call that returns i64. log, ui, slot and timer return nothing.
     */
    val SIGNATURES: Map<String, FunctionType> = mapOf(
        "log" to sig(2, null),
        "ui" to sig(2, null),
        "slot" to sig(4, null),
        "store_get" to sig(4),
        "store_put" to sig(4),
        "request" to sig(4),
        "asset_size" to sig(2),
        "asset_get" to sig(4),
        "fs_size" to sig(2),
        "fs_read" to sig(4),
        "fs_write" to sig(4),
        "fs_delete" to sig(2),
        "fs_list" to sig(4),
        "timer" to sig(1, null),
        "net_send" to sig(2),
        "net_post" to sig(2),
        "state_put" to sig(2),
        "state_get" to sig(2),
        "res_usage" to sig(2),
        "live_add" to sig(2),
        "live_remove" to sig(2),
        "live_clear" to sig(0),
        "live_get" to sig(2),
        "doc_edit" to sig(2),
        "doc_get" to sig(2),
        "presence_set" to sig(2),
        "live_peers" to sig(2),
        "live_room" to sig(2),
        "live_admin" to sig(2),
        "now_ms" to sig(0, ValType.I64),
    )
}
