/*
 * Serializes the task id, the question and the context's permitted objects into JSON, hands that
 * string to the injected send function and returns its reply. infer fails first when no send
 * function is set, and then when the network policy is not PROVIDER_ONLY, so nothing is built or
 * sent in either case.
 */
package su.garrotec.lios.ai

import su.garrotec.lios.diagnostics.OrderedJson

/**
 * Внешний провайдер. Отправляет контекст только при политике PROVIDER_ONLY и
 * только через заданный транспорт; без транспорта провайдер недоступен, а сам
 * класс ни к какому хосту не обращается.
 */
class RemoteProvider(
    override val id: String,
    override val title: String,
    val host: String,
    private val send: ((String) -> String)?,
) : AiProvider {

    override val local: Boolean = false
    override val kinds: Set<AiObjectKind> =
        setOf(AiObjectKind.MESSAGE, AiObjectKind.FILE, AiObjectKind.IMAGE)

    val configured: Boolean get() = send != null

    override fun infer(context: AiContext, request: AiRequest): String {
        val transport = send ?: throw AiUnavailable(
            "провайдер $title не настроен: нужен ваш ключ",
        )
        if (context.networkPolicy != AiNetwork.PROVIDER_ONLY) {
            throw AiDenied("контекст не разрешено отправлять провайдеру")
        }
        val body = OrderedJson().obj {
            put("task", request.task.id)
            put("question", request.question)
            arr("objects") {
                context.permittedObjects.forEach { o ->
                    obj {
                        // The kind is sent as the enum constant's name in lowercase.
                        put("kind", o.kind.name.lowercase())
                        put("label", o.label)
                        // Objects with null text still get a text field, sent as an empty string.
                        put("text", o.text.orEmpty())
                    }
                }
            }
        }.toString()
        return transport(body)
    }
}
