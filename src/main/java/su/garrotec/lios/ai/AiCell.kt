package su.garrotec.lios.ai

/**
 * Ограниченная среда исполнения AI-запроса («AI-cell»).
 */
class AiCell(private val provider: AiProvider, private val clock: () -> Long = { System.currentTimeMillis() }) {
    // Промежуточные данные живут только здесь и уничтожаются вместе с контекстом.
    private val cache = HashMap<String, String>()
    val cacheSize: Int get() = cache.size

    fun run(context: AiContext, request: AiRequest): AiResult {
        val began = clock()
        // The context is destroyed in finally even when a check below rejects it, so a context
        // serves at most one run.
        try {
            if (context.destroyed)
                throw AiDenied("контекст уже использован и уничтожен")
            if (context.expired(began))
                throw AiDenied("время согласия истекло — спросите заново")
            if (!provider.local && context.networkPolicy != AiNetwork.PROVIDER_ONLY)
                throw AiDenied("этот контекст нельзя отправлять провайдеру")
            if (request.question.length > 2000)
                throw AiDenied("вопрос длиннее 2000 знаков")

            cache["request"] = request.task.id
            // The answer is cut to MAX_ANSWER chars, and the elapsed time includes the provider
            // call.
            val answer = provider.infer(context, request).take(MAX_ANSWER)
            return AiResult(answer, provider.id, context.permittedObjects.map { it.id },
                clock() - began)
        } finally {
            // Уничтожение не факультативно: контекст и кэш чистятся на любом исходе.
            destroy(context)
        }
    }

    /** Уничтожить контекст и очистить кэш. */
    fun destroy(context: AiContext) {
        context.destroy()
        // The cache is cleared on every run, so cacheSize reads 0 once run returns.
        cache.clear()
    }

    companion object {
        const val MAX_ANSWER = 4_000
    }
}
