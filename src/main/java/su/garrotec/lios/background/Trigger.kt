package su.garrotec.lios.background

/** Повод фоновой задачи; [id] уходит в аудит и в событие `background`. */
enum class Trigger(val id: String) {
    SYNC("sync"),
}
