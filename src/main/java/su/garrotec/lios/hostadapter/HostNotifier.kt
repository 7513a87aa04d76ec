package su.garrotec.lios.hostadapter

/** Уведомления ОС. */
interface HostNotifier {
    val via: String

    /** `true` — ОС показала уведомление. */
    fun notify(title: String, text: String): Boolean
}
