package su.garrotec.lios.background

import su.garrotec.lios.Capability

/** Что разрешено приложению в фоне. null — можно, иначе причина отказа. */
object WakePolicy {

    /** Можно ли будить приложение по [trigger]. */
    fun check(config: BackgroundConfig?, granted: Set<Capability>, trigger: Trigger): String? = when {
        config == null -> "фон не объявлен"
        !config.enabled -> "фон выключен"
        Capability.BACKGROUND_RUN !in granted -> "нет разрешения на работу в фоне"
        trigger == Trigger.SYNC && (!config.sync || Capability.BACKGROUND_SYNC !in granted) ->
            "синхронизация в фоне не разрешена"
        else -> null
    }

    /** Можно ли фоновой задаче воспользоваться [capability]: нужна и сама возможность, и её фоновая пара. */
    fun request(config: BackgroundConfig, granted: Set<Capability>, capability: Capability): String? {
        val pair = when (capability) {
            Capability.NETWORK_INTERNET -> Capability.BACKGROUND_NETWORK
            Capability.NOTIFICATION_SHOW -> Capability.BACKGROUND_NOTIFICATION
            Capability.SYNC_DATA -> Capability.BACKGROUND_SYNC
            else -> return "${capability.id} в фоне недоступно"
        }
        if (!config.enabled) return "фон выключен"
        if (capability !in granted || pair !in granted) return "${capability.id} в фоне не разрешено"
        return null
    }
}
