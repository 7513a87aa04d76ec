package su.garrotec.lios

import org.json.JSONObject

/** An app's UI tree `{"blocks":[{"type":…}, …]}` as the cell sent it. */
class LiosUi(val blocks: List<Block>) {
    sealed class Block {
        /** A picture from the package ([asset]) or, without one, Base64 [data]. */
        data class Image(val asset: String, val data: String) : Block()

        /** Any other block, as the app wrote it; the renderer reads what it knows. */
        data class Other(val type: String, val json: JSONObject) : Block()
    }

    companion object {
        private const val MAX_BLOCKS = 500

        /** null when [json] is not a UI, so the old one stays. */
        fun parse(json: String): LiosUi? {
            val array = runCatching { JSONObject(json).optJSONArray("blocks") }.getOrNull() ?: return null
            val blocks = (0 until minOf(array.length(), MAX_BLOCKS)).mapNotNull { i ->
                val o = array.optJSONObject(i) ?: return@mapNotNull null
                when (val type = o.optString("type")) {
                    "image" -> Block.Image(o.optString("asset"), o.optString("data"))
                    else -> Block.Other(type, o)
                }
            }
            return LiosUi(blocks)
        }
    }
}
