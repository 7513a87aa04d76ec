package su.garrotec.lios

/** Dotted version numbers such as `3.0` or `2.8.1`. */
object LiosVersion {
    private val FORM = Regex("^\\d{1,4}(\\.\\d{1,4}){0,3}$")

    fun isValid(v: String): Boolean = FORM.matches(v)
}
