package su.garrotec.lios.background

/** Чем кончилась фоновая задача; [title] пишется в аудит. */
enum class FinishReason(val title: String) {
    COMPLETED("выполнено"),
    CANCELLED("отменено"),
    DENIED("отказано"),
    TIMEOUT("время вышло"),
    CRASHED("упало"),
}
