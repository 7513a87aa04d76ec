/*
 * Turns an AiContext and AiRequest into a JSON job string, runs that job through AiCell, and turns
 * the reply back into an AiResult. The flow is job, then execute (parse, AiCell.run, toJson), then
 * answer. Failures inside execute never escape as exceptions. They come back as JSON with an
 * "error" key, and answer turns that key back into an exception on the core side.
 */
package su.garrotec.lios.ai

import java.util.Base64
import org.json.JSONArray
import org.json.JSONObject
import su.garrotec.lios.diagnostics.OrderedJson

/**
 * JSON-проводка задания и ответа: входит только то, что
 * попало в [AiContext], выходит только [AiResult].
 *
 * Задание собирается из ОТОБРАННЫХ объектов контекста, а не из состояния.
 */
object AiWire {

    /** Собрать задание из контекста и запроса. */
    fun job(context: AiContext, request: AiRequest): String =
        OrderedJson().obj {
            put("session", context.sessionId)
            put("expires_at", context.expiresAt)
            put("network", context.networkPolicy.id)
            put("task", request.task.id)
            put("question", request.question)
            arr("objects") {
                context.permittedObjects.forEach { o ->
                    obj {
                        put("id", o.id)
                        put("kind", o.kind.name)
                        put("label", o.label)
                        put("chat", o.chatId)
                        // The "text" and "b64" keys are written only when their values are
                        // non-null, so parse checks has() to restore null rather than an empty
                        // value.
                        o.text?.let { put("text", it) }
                        o.bytes?.let {
                            put("b64", Base64.getEncoder().encodeToString(it))
                        }
                    }
                }
            }
        }.toString()

    fun parse(json: String): Pair<AiContext, AiRequest> {
        val j = JSONObject(json)
        // If the "objects" array is missing, the context gets an empty object list instead of an
        // error.
        val arr = j.optJSONArray("objects") ?: JSONArray()
        val objects = (0 until arr.length()).map { i ->
            val o = arr.getJSONObject(i)
            AiObject(
                id = o.getString("id"),
                kind = AiObjectKind.valueOf(o.getString("kind")),
                label = o.optString("label"),
                text = if (o.has("text")) o.getString("text") else null,
                bytes = if (o.has("b64")) {
                    Base64.getDecoder().decode(o.getString("b64"))
                } else null,
                chatId = o.optString("chat"),
            )
        }
        // A missing or unknown network id falls back to NONE, while an unknown task id is rejected
        // with AiDenied.
        val network = AiNetwork.entries
            .firstOrNull { it.id == j.optString("network") } ?: AiNetwork.NONE
        val task = AiTask.byId(j.optString("task"))
            ?: throw AiDenied("неизвестная задача")
        return AiContext(
            sessionId = j.optString("session"),
            permittedObjects = objects,
            expiresAt = j.optLong("expires_at"),
            networkPolicy = network,
        ) to AiRequest(task, j.optString("question"))
    }

    /**
     * Принимает JSON задания, вызывает AI Cell,
     * возвращает JSON ответа или JSON с ошибкой.
     */
    fun execute(
        job: String,
        provider: AiProvider = LocalTextModel(),
        clock: () -> Long = { System.currentTimeMillis() },
    ): String = try {
        val (context, request) = parse(job)
        AiCell(provider, clock).run(context, request).toJson()
    } catch (e: AiDenied) {
        OrderedJson().obj {
            put("error", e.message.orEmpty())
            put("unavailable", e is AiUnavailable)
        }.toString()
    } catch (e: Exception) {
        // Other failures report only the exception's simple class name and omit "unavailable", so
        // answer rethrows them as AiDenied.
        OrderedJson().obj {
            put("error", "AI Cell: ${e.javaClass.simpleName}")
        }.toString()
    }

    /**
     * Разобрать ответ обратно в модельный тип на стороне ядра.
     */
    fun answer(json: String): AiResult {
        val j = JSONObject(json)
        if (j.has("error")) {
            val message = j.getString("error")
            // The "unavailable" flag chooses which exception is rebuilt; when the flag is absent,
            // optBoolean reads false.
            throw if (j.optBoolean("unavailable")) AiUnavailable(message) else AiDenied(message)
        }
        return AiResult.fromJson(json)
    }
}
