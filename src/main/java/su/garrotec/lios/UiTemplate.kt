package su.garrotec.lios

import org.json.JSONObject

/** Fills `{{name}}` slots of an app's UI JSON; values are escaped for a JSON string. */
object UiTemplate {
    private val SLOT = Regex("\\{\\{([^{}]{1,32})\\}\\}")

    /** A slot without a value becomes empty. */
    fun fill(template: String, slots: Map<String, String>): String {
        if ("{{" !in template) return template
        return SLOT.replace(template) { m ->
            val quoted = JSONObject.quote(slots[m.groupValues[1]] ?: "")
            quoted.substring(1, quoted.length - 1)
        }
    }
}
