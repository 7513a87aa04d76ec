package su.garrotec.lios.background

/**
 * Одна фоновая задача. Начинает в SCHEDULED; переходы — только через [move]:
 * SCHEDULED → RUNNING/SUSPENDED/FINISHED, SUSPENDED → SCHEDULED/FINISHED,
 * RUNNING → SUSPENDED/FINISHED; FINISHED окончательно.
 */
class BackgroundTask(
    val id: Long,
    val appId: String,
    val trigger: Trigger,
    val payload: String,
    val createdAt: Long,
) {
    var state: TaskState = TaskState.SCHEDULED
        private set
    var reason: FinishReason? = null
        private set
    var detail: String = ""
        private set
    /** Начало последнего отрезка RUNNING. */
    var startedAt: Long = 0L
        private set
    /** Длина отрезка RUNNING, который закончил последний переход; иначе 0 — так время не считается дважды. */
    var runtimeMs: Long = 0L
        private set
    /** Когда задача дошла до готовности; 0 — ещё нет. */
    var readyAt: Long = 0L

    /** Переход в [to]; false — переход не разрешён, задача не меняется. */
    @Synchronized
    fun move(to: TaskState, now: Long, reason: FinishReason? = null, detail: String = ""): Boolean {
        val allowed = when (state) {
            TaskState.SCHEDULED -> to == TaskState.RUNNING || to == TaskState.SUSPENDED || to == TaskState.FINISHED
            TaskState.SUSPENDED -> to == TaskState.SCHEDULED || to == TaskState.FINISHED
            TaskState.RUNNING -> to == TaskState.SUSPENDED || to == TaskState.FINISHED
            TaskState.REGISTERED, TaskState.FINISHED -> false
        }
        if (!allowed) return false
        runtimeMs = if (state == TaskState.RUNNING) (now - startedAt).coerceAtLeast(0L) else 0L
        if (to == TaskState.RUNNING) startedAt = now
        if (to == TaskState.FINISHED) this.reason = reason
        this.detail = detail
        state = to
        return true
    }
}
