package su.garrotec.lios.diagnostics

/** Снимок одной ячейки для runtime.json. */
data class CellSnapshot(
    val appId: String,
    val name: String,
    val state: String,
    val session: String,
    val startedAt: Long,
    val pid: Long,
    val cpuPercent: Int,
    val memoryKb: Long,
    val recoverable: Boolean,
)
