package su.garrotec.lios.background

/** Состояние фоновой задачи. REGISTERED отвечает только на регистрацию приложения. */
enum class TaskState {
    REGISTERED,
    SCHEDULED,
    SUSPENDED,
    RUNNING,
    FINISHED,
}
