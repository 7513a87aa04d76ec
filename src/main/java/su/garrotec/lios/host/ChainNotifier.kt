package su.garrotec.lios.host

import su.garrotec.lios.hostadapter.HostNotifier

/** Пробует уведомители по порядку до первого, которому ОС ответила успехом. */
class ChainNotifier(private vararg val chain: HostNotifier) : HostNotifier {
    override val via = chain.joinToString(" → ") { it.via }

    // A member that throws counts as failed, and the next one is tried.
    override fun notify(title: String, text: String): Boolean =
        chain.any { runCatching { it.notify(title, text) }.getOrDefault(false) }
}
