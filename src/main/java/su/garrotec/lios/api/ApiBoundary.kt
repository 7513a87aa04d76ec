package su.garrotec.lios.api

import java.lang.reflect.GenericArrayType
import java.lang.reflect.ParameterizedType
import java.lang.reflect.Type
import java.lang.reflect.TypeVariable
import java.lang.reflect.WildcardType

/**
 * Граница поверхности API. Для каждого проверяемого интерфейса обходит его
 * методы и все достижимые через них типы из пакета su.garrotec (рекурсивно по
 * возвращаемым и принимаемым типам, с учётом параметризации) и сообщает,
 * где встречается запрещённый тип или имя метода, похожее на доступ к ключу.
 * Новые методы интерфейсов попадают под проверку автоматически.
 */
object ApiBoundary {

    /** Типы, запрещённые на поверхности API. */
    val FORBIDDEN_TYPES: List<String> = listOf(
        // криптоматериал
        "java.security.PrivateKey",
        "java.security.KeyPair",
        "java.security.KeyStore",
        "javax.crypto.SecretKey",
        "javax.crypto.Cipher",
        // сырые ресурсы
        "java.io.File",
        "java.nio.file.Path",
        "java.io.FileDescriptor",
        "java.io.RandomAccessFile",
        "java.nio.channels.FileChannel",
        "android.os.ParcelFileDescriptor",
        // внутренности рантайма
        "com.dylibso.chicory.runtime.Instance",
        "com.dylibso.chicory.runtime.Memory",
        // процессы / сокеты
        "java.lang.Process",
        "java.lang.ProcessBuilder",
        "java.net.Socket",
        "java.net.ServerSocket",
        // Android-обвязка
        "android.content.Context",
        "android.os.IBinder",
    )

    private val FORBIDDEN_NAMES = Regex("""(?i)private.?key|master.?key|raw.?key|secret.?key|exportPrivate""")

    /** Проверяемые интерфейсы. */
    val APIS: List<Class<*>> =
        listOf(LiosCoreApi::class.java, LiosMessengerApi::class.java, LiosHostApi::class.java)

    /** Все нарушения в виде "Тип.метод: описание". Пусто ⇔ граница чиста. */
    fun violations(api: Class<*>): List<String> {
        val out = mutableListOf<String>()
        val seen = HashSet<Class<*>>()
        fun visit(cls: Class<*>, where: String) {
            // seen stops cycles and repeat visits. Types outside su.garrotec are checked only
            // through signatures and are not walked.
            if (!seen.add(cls) || !cls.name.startsWith("su.garrotec.")) return
            for (m in cls.methods) {
                if (m.declaringClass.name.startsWith("su.garrotec.").not()) continue
                val at = "$where.${m.name}"
                if (FORBIDDEN_NAMES.containsMatchIn(m.name)) out += "$at: имя метода"
                forbidden(api, m.genericReturnType)?.let { out += "$at: отдаёт $it" }
                for (p in m.genericParameterTypes) forbidden(api, p)?.let { out += "$at: принимает $it" }
                // Type arguments and array elements are walked too: in List<Foo> and Foo[], Foo's
                // methods are visited.
                listOf(m.genericReturnType, *m.genericParameterTypes).flatMap(::classesOf)
                    .forEach { visit(it, it.simpleName) }
            }
        }
        visit(api, api.simpleName)
        // Overloads share a method name, so equal entries are merged.
        return out.distinct()
    }

    /** The classes a type names: the raw class or array element, and those of its type arguments. */
    private fun classesOf(type: Type): List<Class<*>> = when (type) {
        is Class<*> -> if (type.isArray) classesOf(type.componentType) else listOf(type)
        is ParameterizedType -> classesOf(type.rawType) + type.actualTypeArguments.flatMap(::classesOf)
        is GenericArrayType -> classesOf(type.genericComponentType)
        is WildcardType -> type.upperBounds.flatMap(::classesOf)
        // A type variable stands for its erasure, the raw class of its first bound.
        is TypeVariable<*> -> classesOf(type.bounds.first().let { (it as? ParameterizedType)?.rawType ?: it })
        else -> emptyList()
    }

    /** Ищет запрещённый тип по имени в описании типа, затем по наследованию сырого класса. */
    private fun forbidden(api: Class<*>, type: Type): String? {
        val s = type.typeName
        // Matches a listed name only as a whole name, so "java.util.List<java.io.File>" and
        // "java.io.File[]" hit "java.io.File", while "java.io.FileFilter" does not.
        FORBIDDEN_TYPES.firstOrNull { s.contains(Regex("(^|[<, ])${Regex.escape(it)}([>,\\[ ]|$)")) }?.let { return it }
        // Type variables, wildcards and generic arrays have no raw class and get only the name
        // check.
        val raw = when (type) {
            is Class<*> -> type
            is ParameterizedType -> type.rawType as? Class<*>
            else -> null
        } ?: return null
        return FORBIDDEN_TYPES.firstOrNull { name ->
            val f = runCatching { Class.forName(name, false, api.classLoader) }.getOrNull() ?: return@firstOrNull false
            f != Any::class.java && f.isAssignableFrom(raw)
        }
    }

    fun violations(): List<String> = APIS.flatMap { violations(it) }
}
