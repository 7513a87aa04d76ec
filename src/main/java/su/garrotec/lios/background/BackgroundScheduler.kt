package su.garrotec.lios.background

/** Очередь ожидающих задач (SCHEDULED и SUSPENDED) в порядке поступления. */
class BackgroundScheduler {
    private val queue = ArrayList<BackgroundTask>()

    /**
     * Ставит [task] в очередь. Если та же задача (приложение, повод, payload) уже ждёт,
     * возвращается ждущая, а новая в очередь не попадает.
     */
    fun add(task: BackgroundTask, now: Long): BackgroundTask {
        queue.firstOrNull {
            it.appId == task.appId && it.trigger == task.trigger && it.payload == task.payload
        }?.let { return it }
        queue.add(task)
        return task
    }

    fun pending(): List<BackgroundTask> = queue.toList()

    fun remove(task: BackgroundTask) {
        queue.remove(task)
    }

    /** Приостановленная задача снова ждёт в очереди. */
    fun park(task: BackgroundTask) {
        if (task !in queue) queue.add(task)
    }
}
