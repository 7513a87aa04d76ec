package su.garrotec.lios.store

import org.json.JSONArray
import org.json.JSONObject
import su.garrotec.lios.diagnostics.OrderedJson

/**
 * Отзыв приложения: пакет [id] издателя с отпечатком [publisher].
 *
 * [below] = пусто: приложение отозвано полностью. Непусто: отозвана только
 * версия НИЖЕ указанной.
 */
data class Revocation(
    val id: String,
    val publisher: String,
    val below: String = "",
    val reason: String,
) {
    /** Под отзывом ли этот пакет; [version] — проверяемая версия,
     *  при пустом [below] игнорируется. */
    fun matches(id: String, publisher: String, version: String): Boolean =
        id == this.id &&
            publisher == this.publisher &&
            (below.isEmpty() || StoreInstall.compareVersions(version, below) < 0)

    /** Человекочитаемое объяснение на русском. */
    fun message(name: String): String =
        "Garrotec отозвала «$name»" +
            (if (below.isNotEmpty()) " (версии ниже $below)" else "") +
            ": $reason. Приложение не запускается — удалите его" +
            (if (below.isNotEmpty()) " или обновите в Магазине." else ".")

    /** Ключи пишутся в фиксированном порядке; пустой [below] не пишется. */
    internal fun write(j: OrderedJson): OrderedJson = j.obj {
        put("id", id)
        put("publisher", publisher)
        if (below.isNotEmpty()) put("below", below)
        put("reason", reason)
    }

    fun toJson(): String = OrderedJson().let { write(it); it.toString() }

    companion object {
        const val MAX_REASON = 200
        /**
         * Starts with a lowercase letter; 3 to 64 characters in all.
         */
        private val ID = Regex("^[a-z][a-z0-9_.-]{2,63}$")
        private val FP = Regex("^[0-9a-f]{16}$")
        /**
         * One to four dot-separated parts of up to four digits each, e.g. "2.10.3".
         */
        private val VERSION = Regex("^\\d{1,4}(\\.\\d{1,4}){0,3}$")

        fun fromJson(j: JSONObject): Revocation {
            val r = Revocation(
                id = j.getString("id"),
                publisher = j.getString("publisher"),
                below = j.optString("below"),
                // Причина идёт в пользовательские сообщения — чистим от управляющих
                reason = j.optString("reason")
                    .replace(Regex("\\p{Cntrl}"), " ").trim().take(MAX_REASON),
            )
            // Cleanup runs first, so a reason made only of control characters ends up empty and is
            // rejected.
            require(
                ID.matches(r.id) &&
                    FP.matches(r.publisher) &&
                    (r.below.isEmpty() || VERSION.matches(r.below)) &&
                    r.reason.isNotEmpty(),
            )
            return r
        }

        /**
         * The first match in list order wins.
         */
        fun find(list: Collection<Revocation>, id: String, publisher: String, version: String): Revocation? =
            list.firstOrNull { it.matches(id, publisher, version) }

        /** Кодирует список в JSON-массив. */
        fun encode(list: Collection<Revocation>): String =
            list.joinToString(",", "[", "]") { it.toJson() }

        /** Битые записи пропускаются, кривой JSON = пустой список.
         *  Читается не больше 500 записей. */
        fun decode(json: String?): List<Revocation> {
            if (json == null) return emptyList()
            return runCatching {
                // Malformed JSON throws here, and the whole decode then yields an empty list.
                val a = JSONArray(json)
                (0 until minOf(a.length(), 500)).mapNotNull {
                    // A record that fails the require in fromJson, or lacks id or publisher, is
                    // dropped alone; the rest still load.
                    runCatching { fromJson(a.getJSONObject(it)) }.getOrNull()
                }
            }.getOrDefault(emptyList())
        }
    }
}
