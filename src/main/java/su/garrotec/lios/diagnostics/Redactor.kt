package su.garrotec.lios.diagnostics

/**
 * Вычищает из текста секреты и личные данные, прежде чем он попадёт в логи, отчёты
 * или на экран.
 */
object Redactor {
    const val MASK = "‹скрыто›"

    private val PEM = Regex("-----BEGIN [A-Z0-9 ]{1,40}-----[\\s\\S]*?(?:-----END [A-Z0-9 ]{1,40}-----|$)")
    private val JWT = Regex("\\beyJ[A-Za-z0-9_-]{4,}\\.[A-Za-z0-9_-]{4,}(?:\\.[A-Za-z0-9_-]*)?")
    private val AUTH = Regex("(?i)\\b(bearer|basic|token|digest)\\s+[A-Za-z0-9._~+/=-]{8,}")
    // Ключ + значение: `token=…`, `"password": "…"`, но не голое `token ` в обычном тексте.
    // Значение в кавычках берётся целиком до парной кавычки.
    private val SECRET_WORDS =
        "token|secret|password|passwd|pwd|pass|api[_-]?key|access[_-]?key|private[_-]?key|privkey|priv|auth|authorization|session|cookie|sig|signature|otp|pin|seed|mnemonic|key|plaintext|text|body|message|msg|content|contents|draft|data|payload|value"
    private val SECRET_KV = Regex(
        "(?i)(\"?\\b[a-z_-]{0,24}(?:$SECRET_WORDS)\"?\\s*[:=]\\s*)" +
            "(\"(?:[^\"\\\\]|\\\\.)*\"|'[^']*'|«[^»]*»|[^\\s,;&}\\]]+)",
    )
    private val URL_QUERY = Regex("(https?://[^\\s?#\"'<>]+)[?#][^\\s\"'<>]*")
    private val EMAIL = Regex("[\\w.+-]+@[\\w-]+\\.[\\w.]+")
    private val HEX = Regex("\\b[0-9a-fA-F]{32,}\\b")
    private val BASE64 = Regex("[A-Za-z0-9+/_-]{24,}={0,2}")
    private val PHONE = Regex("\\+\\d[\\d ()-]{8,}\\d")
    private val LONG_NUMBER = Regex("\\b\\d{9,}\\b")
    // Текст в кавычках любого вида; в [message] заменяется целиком.
    private val QUOTED = Regex("«[^»]*»|\"[^\"]*\"|'[^']*'|`[^`]*`|“[^”]*”")
    private val CONTROL = Regex("[\\p{Cntrl}&&[^\n]]")
    private val SPACES = Regex("[ \\t]{2,}")

    // Домашний каталог пользователя заменяется на `~`; слишком короткие значения не берутся.
    private val home: String? = System.getProperty("user.home")?.takeIf { it.length > 3 }

    /**
     * Привести произвольный текст (сообщение об ошибке, ответ бэкенда) к безопасной форме:
     *  * известные секретные значения из [known] (от 4 символов) заменяются маской;
     *  * секреты узнаются по форме (PEM, JWT, `Bearer …`, пары вида `token=…`, длинные hex/base64),
     *    также маскируются запросы в URL, почта, телефоны и длинные номера;
     *  * домашний каталог заменяется на `~`, управляющие символы — на пробелы;
     *  * результат укорачивается до [max] символов.
     */
    fun scrub(text: String?, known: Collection<String> = emptyList(), max: Int = 400): String {
        if (text.isNullOrEmpty()) return ""
        // Сначала самое длинное: иначе короткое значение заменило бы часть длинного,
        // и остаток длинного секрета остался бы в тексте.
        var s: String = text
        known.filter { it.length >= 4 }.sortedByDescending { it.length }
            .forEach { s = s.replace(it, MASK) }
        // Order matters. PEM, JWT and auth tokens are masked whole before BASE64 and HEX could
        // mask only pieces and leave the rest readable.
        s = PEM.replace(s, MASK)
        s = JWT.replace(s, MASK)
        s = AUTH.replace(s) { "${it.groupValues[1]} $MASK" }
        s = SECRET_KV.replace(s) { "${it.groupValues[1]}$MASK" }
        // The whole query or fragment goes, including any email or token in it, before EMAIL runs.
        s = URL_QUERY.replace(s) { "${it.groupValues[1]}?…" }
        s = EMAIL.replace(s, "‹почта›")
        // HEX masks every 32+ hex run unconditionally. Such runs also match BASE64, where
        // looksRandom could keep a digit-poor one.
        s = HEX.replace(s, MASK)
        s = BASE64.replace(s) { if (looksRandom(it.value)) MASK else it.value }
        s = PHONE.replace(s, "‹номер›")
        s = LONG_NUMBER.replace(s, "‹№›")
        // Домашний каталог — как есть и с прямыми слешами вместо обратных.
        home?.let { s = s.replace(it, "~").replace(it.replace('\\', '/'), "~") }
        // Newlines are not control matches and SPACES collapses only spaces and tabs, so line
        // breaks survive.
        s = CONTROL.replace(s, " ")
        s = SPACES.replace(s, " ").trim()
        // The result never exceeds max. For example, 500 chars with max 400 becomes 399 plus "…".
        // max must be at least 1, since take rejects a negative count.
        return if (s.length <= max) s else s.take(max - 1) + "…"
    }

    /**
     * Первая непустая строка [text] с заменённым содержимым кавычек, вычищенная [scrub]
     * и укороченная до 160 символов; « …» в конце, если строк было больше.
     */
    fun message(text: String?, known: Collection<String> = emptyList()): String {
        if (text.isNullOrBlank()) return ""
        val firstLine = text.lineSequence().firstOrNull { it.isNotBlank() }.orEmpty()
        // Blank leading and trailing lines don't count towards the " …" marker.
        val truncated = text.trim().lines().size > 1
        // Quotes are replaced only on the first line, before scrub, so a quoted SECRET_KV value
        // shows as ‹…›.
        val flat = QUOTED.replace(firstLine, "‹…›")
        return scrub(flat, known, 160) + if (truncated) " …" else ""
    }

    /**
     * Похож ли base64-подобный токен на случайный: хотя бы две цифры, `+` внутри
     * или `=` на конце.
     */
    private fun looksRandom(token: String): Boolean {
        val digits = token.count { it.isDigit() }
        return digits >= 2 || token.contains('+') || token.endsWith("=")
    }

    /**
     * Признаки того, что [text] всё ещё хранит то, чего не должно уехать наружу (известные секреты,
     * PEM, JWT, `Bearer …`, длинные hex, случайные base64). Пустой список = чисто.
     */
    fun leaks(text: String, known: Collection<String> = emptyList()): List<String> = buildList {
        // Each known secret found adds its own entry, so the list can hold duplicates.
        known.filter { it.length >= 4 && text.contains(it) }
            .forEach { _ -> add("известный секрет") }
        if (PEM.containsMatchIn(text)) add("PEM")
        if (JWT.containsMatchIn(text)) add("JWT")
        if (AUTH.containsMatchIn(text)) add("токен авторизации")
        if (HEX.containsMatchIn(text)) add("длинный hex")
        if (BASE64.findAll(text).any { looksRandom(it.value) }) add("base64")
    }
}
