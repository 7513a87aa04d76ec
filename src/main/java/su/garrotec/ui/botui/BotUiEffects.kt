package su.garrotec.ui.botui

/**
 * Description of state-mutating effects.
 *
 * @param set  writes, name → value
 * @param inc  numeric deltas with optional clamps
 * @param toggle bare names flipped true/false
 */
data class BotUiEffects(
    val set: Map<String, Any?>,
    val inc: List<Increment>,
    val toggle: List<String>,
    // Collection ops.
    val lists: List<ListOp> = emptyList(),
) {
    /**
     * A null min or max leaves that side unclamped.
     */
    data class Increment(val name: String, val by: Double, val min: Double?, val max: Double?)

    // One collection mutation of the given `kind` on the list named `list`.
    data class ListOp(
        val kind: String,
        val list: String,
        val item: Any? = null,
        val index: Any? = null,
        val where: String = "",
        val fields: Map<String, Any?> = emptyMap(),
        val unique: String = "",
    )

    /**
     * Lists count too, so effects holding only collection ops are not empty.
     */
    fun isEmpty(): Boolean = set.isEmpty() && inc.isEmpty() && toggle.isEmpty() && lists.isEmpty()

    companion object {
        /**
         * Lists takes its empty default, so NONE.isEmpty() is true.
         */
        val NONE = BotUiEffects(emptyMap(), emptyList(), emptyList())
    }
}
