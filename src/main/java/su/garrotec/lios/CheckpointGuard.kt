package su.garrotec.lios

/** Whether a stored checkpoint may restore a session. */
object CheckpointGuard {
    const val MAX_STATE = 65_536

    /**
     * null when [cp] fits; else the reason. The generation may equal [highWater]: it is raised
     * to the newest checkpoint's generation whenever one is kept.
     */
    fun reject(cp: SessionCheckpoint, appId: String, publisher: String, highWater: Long): String? =
        when {
            cp.appId != appId -> "снимок другого приложения"
            cp.publisher != publisher -> "снимок другого издателя"
            cp.generation < highWater -> "снимок устарел: поколение ${cp.generation} < $highWater"
            cp.stateBytes.size > MAX_STATE -> "снимок больше 64 КБ"
            cp.stateDigestHex != LappPackage.hex(LappPackage.sha256(cp.stateBytes)) -> "снимок повреждён: сумма не сходится"
            else -> null
        }
}
