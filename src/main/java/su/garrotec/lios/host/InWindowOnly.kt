package su.garrotec.lios.host

import su.garrotec.lios.hostadapter.HostNotifier

/** Уведомлений ОС нет: показывает только окно программы, ОС — ничего. */
object InWindowOnly : HostNotifier {
    override val via = "только в окне программы"

    override fun notify(title: String, text: String): Boolean = false
}
