package su.garrotec.lios.ai

import su.garrotec.lios.Capability

/**
 * Брокер AI: решает, что конкретно модель увидит. Данные уходят
 * модели только при наличии разрешений.
 *
 * Принцип — «отмечено → показано → согласие → можно»: пропустить
 * чужой объект или доступ без явного выбора пользователя нельзя.
 */
class AiBroker(private val clock: () -> Long = { System.currentTimeMillis() }) {

    /**
     * Подготовить согласие: что будет показано модели, какой провайдер
     * и какая сетевая политика.
     */
    fun consent(selection: List<AiObject>, provider: AiProvider): AiConsent =
        AiConsent(
            selection.map { o ->
                if (o.kind == AiObjectKind.MESSAGE) o.kind.title
                else o.label.ifBlank { o.kind.title }
            },
            provider.title,
            if (provider.local) AiNetwork.NONE else AiNetwork.PROVIDER_ONLY,
        )

    /**
     * Собрать отмеченное в готовый контекст.
     *
     * Падает если:
     * - в отметке нет вообще ничего
     * - в отметке есть объект из другого чата
     * - нет разрешения на его тип
     */
    fun buildContext(
        sessionId: String,
        selection: List<AiObject>,
        currentChat: String,
        granted: Set<Capability>,
        provider: AiProvider,
        ttlMs: Long = TTL_MS,
    ): AiContext {
        // Emptiness, count and duplicate ids are checked before any object is inspected.
        if (selection.isEmpty()) throw AiDenied("ничего не отмечено — AI нечего показать")
        if (selection.size > MAX_OBJECTS) throw AiDenied("больше $MAX_OBJECTS объектов за раз")
        if (selection.map { it.id }.toSet().size != selection.size)
            throw AiDenied("объект повторяется")
        // Each object is checked for chat, then permission, then provider support. The first
        // failing object decides the error, and AiUnavailable is used only for unsupported kinds.
        for (o in selection) {
            if (o.chatId != currentChat)
                throw AiDenied("«${o.label.take(40)}» из другого чата — AI видит только текущий")
            if (o.kind.capability !in granted)
                throw AiDenied("нет разрешения ${o.kind.capability.id}")
            if (o.kind !in provider.kinds)
                throw AiUnavailable("${provider.title}: не умеет «${o.kind.title}»")
        }
        // Sizes are summed as Int against 256 * 1024 = 262 144.
        val bytes = selection.sumOf { it.size }
        if (bytes > MAX_CONTEXT) throw AiDenied("контекст больше 256 КБ")
        // The provider-level permission is checked only after every object has passed.
        val policy = if (provider.local) {
            if (Capability.AI_LOCAL_MODEL !in granted)
                throw AiDenied("нет разрешения ai.local_model")
            AiNetwork.NONE
        } else {
            if (Capability.AI_REMOTE_PROVIDER !in granted)
                throw AiDenied("нет разрешения ai.remote_provider")
            AiNetwork.PROVIDER_ONLY
        }
        // The caller may shorten ttlMs but cannot extend it past TTL_MS, which is 300 000 ms (five
        // minutes).
        return AiContext(
            sessionId,
            selection,
            clock() + ttlMs.coerceAtMost(TTL_MS),
            policy,
        )
    }

    companion object {
        const val TTL_MS = 300_000L
        const val MAX_OBJECTS = 8
        const val MAX_CONTEXT = 256 * 1024
    }
}
