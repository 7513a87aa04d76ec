package su.garrotec.lios.diagnostics

/** Вердикт проверки одного установленного пакета. */
data class AppVerdict(
    val id: String,
    val kind: AppVerdictKind,
    val detail: String = "",
    val name: String = "",
    val version: String = "",
    val publisherFingerprint: String = "",
    val trusted: Boolean = false,
    val securityVersion: Long = 0,
    val builtIn: Boolean = false,
)
