package su.garrotec.lios.background

import su.garrotec.lios.Capability

/**
 * Движок фоновых задач: планирование, тики, лимиты и watchdog.
 *
 * Не держит потоков: вызывающий зовет [dueSync]/[trigger]/[tick] и по снимку
 * [Actions] убивает просроченное и стартует новое.
 */
class BackgroundManager(
    val quota: BackgroundQuota = BackgroundQuota(),
    private val clock: () -> Long = { System.currentTimeMillis() },
    val maxRunning: Int = 1,
) {

    data class Registration(
        val appId: String,
        val config: BackgroundConfig,
        val granted: Set<Capability>,
        val at: Long,
    )

    /** То, что надо исполнить: остановить просроченное, запустить новое. */
    data class Actions(
        val kill: List<BackgroundTask>,
        val start: List<BackgroundTask>,
    )

    private val registrations = LinkedHashMap<String, Registration>()
    private val scheduler = BackgroundScheduler()
    private val running = LinkedHashMap<Long, BackgroundTask>()
    private val history = ArrayDeque<BackgroundTask>()
    private var nextId = 1L
    private val lastSync = HashMap<String, Long>()

    /** Регистрация (или перерегистрация); без включенного фона запись снимается. */
    @Synchronized
    fun register(
        appId: String,
        config: BackgroundConfig?,
        granted: Set<Capability>,
    ): TaskState? {
        // Without background the app is unregistered and its pending tasks are cancelled; tick()
        // kills running tasks of an app with no registration.
        if (config == null || !config.enabled) {
            unregister(appId)
            return null
        }
        registrations[appId] = Registration(appId, config, granted, clock())
        return TaskState.REGISTERED
    }

    /** Удаление приложения/выключение фона - ожидающие задачи приложения отменяются. */
    @Synchronized
    fun unregister(appId: String) {
        registrations.remove(appId)
        // filter returns a new list, so removing from the scheduler inside forEach does not change
        // the list being iterated.
        scheduler.pending().filter { it.appId == appId }.forEach {
            it.move(TaskState.FINISHED, clock(), FinishReason.CANCELLED, "приложение удалено или фон выключен")
            scheduler.remove(it)
            remember(it)
        }
    }

    fun registration(appId: String): Registration? =
        synchronized(this) { registrations[appId] }

    fun registrations(): List<Registration> =
        synchronized(this) { registrations.values.toList() }

    /**
     * Событийная задача. Без разрешения сразу завершается отказом, payload
     * обрезается до [MAX_PAYLOAD] символов.
     */
    @Synchronized
    fun trigger(appId: String, trigger: Trigger, payload: String = ""): BackgroundTask {
        val now = clock()
        // The id is used up even when the task is denied, so ids can have gaps.
        val task = BackgroundTask(nextId++, appId, trigger, payload.take(MAX_PAYLOAD), now)
        val entry = registrations[appId]
        val denied = WakePolicy.check(entry?.config, entry?.granted ?: emptySet(), trigger)
        if (denied != null) {
            task.move(TaskState.FINISHED, now, FinishReason.DENIED, denied)
            remember(task)
            return task
        }
        val admitted = scheduler.add(task, now)
        // Если квота уже исчерпана, задача ждет в SUSPENDED; tick() вернет ее
        // в SCHEDULED, когда квота позволит.
        quota.block(appId, now)?.let { why ->
            if (admitted.state == TaskState.SCHEDULED) admitted.move(TaskState.SUSPENDED, now, detail = why)
        }
        return admitted
    }

    /** Регулярная синхронизация: приложения, у которых подошел срок; срок отмечается сразу. */
    @Synchronized
    fun dueSync(): List<String> {
        val now = clock()
        return registrations.values
            .filter {
                // A missing lastSync counts as 0, so an app is due on its first call. Example:
                // syncIntervalMin 15 gives 900000 ms between syncs. The time is stored even if the
                // caller's sync then fails.
                it.config.sync &&
                    Capability.BACKGROUND_SYNC in it.granted &&
                    now - (lastSync[it.appId] ?: 0L) >= it.config.syncIntervalMin * 60_000L
            }
            .map { it.appId }
            .onEach { lastSync[it] = now }
    }

    /**
     * Один шаг планировщика: просроченные задачи на остановку и новые на запуск.
     */
    @Synchronized
    fun tick(): Actions {
        val now = clock()
        // Kill and start are computed in one pass, and a killed task stays in running until
        // finish() is called, so it still counts against maxRunning below.
        val kill = running.values.filter {
            // Задача приложения без регистрации останавливается сразу.
            val entry = registrations[it.appId] ?: return@filter true
            BackgroundWatchdog.overdue(it, entry.config, now)
        }

        // Приостановленные по квоте задачи возвращаются в очередь, если квота позволяет.
        scheduler.pending()
            .filter { it.state == TaskState.SUSPENDED && quota.block(it.appId, now) == null }
            .forEach { it.move(TaskState.SCHEDULED, now) }

        val start = mutableListOf<BackgroundTask>()
        // Sorted by id, so the oldest tasks are considered first.
        for (task in scheduler.pending()
            .filter { it.state == TaskState.SCHEDULED }
            .sortedBy { it.id }) {
            // Break, not continue: once the limit is reached, no later task can start in this
            // tick.
            if (running.size + start.size >= maxRunning) break
            // Не больше одной задачи на приложение одновременно.
            if (running.values.any { it.appId == task.appId }) continue
            // И в пределах одного тика тоже.
            if (start.any { it.appId == task.appId }) continue
            // A task blocked by quota goes to SUSPENDED and returns to SCHEDULED on a later tick.
            val why = quota.block(task.appId, now)
            if (why != null) {
                task.move(TaskState.SUSPENDED, now, detail = why)
                continue
            }
            task.move(TaskState.RUNNING, now)
            scheduler.remove(task)
            running[task.id] = task
            start.add(task)
        }
        return Actions(kill, start)
    }

    /** Задача дошла до готовности - время отмечается один раз. */
    @Synchronized
    fun ready(task: BackgroundTask) {
        // A readyAt of 0 means not yet ready; later calls keep the first time.
        if (task.state == TaskState.RUNNING && task.readyAt == 0L) task.readyAt = clock()
    }

    @Synchronized
    fun finish(task: BackgroundTask, reason: FinishReason, detail: String = "") {
        val now = clock()
        // move() returns false when the transition is refused, so a repeated finish neither
        // records quota twice nor adds to history twice.
        if (!task.move(TaskState.FINISHED, now, reason, detail)) return
        running.remove(task.id)
        quota.record(task.appId, task.startedAt, task.runtimeMs)
        remember(task)
    }

    /** Приостановка: задача уходит из running и паркуется в планировщике. */
    @Synchronized
    fun suspend(task: BackgroundTask, why: String) {
        val now = clock()
        if (!task.move(TaskState.SUSPENDED, now, detail = why)) return
        running.remove(task.id)
        quota.record(task.appId, task.startedAt, task.runtimeMs)
        scheduler.park(task)
    }

    // Returns a copy taken under the lock.
    fun running(): List<BackgroundTask> = synchronized(this) { running.values.toList() }

    fun pending(): List<BackgroundTask> = synchronized(this) { scheduler.pending() }

    /** Завершенное, свежее - сверху. */
    fun history(): List<BackgroundTask> = synchronized(this) { history.reversed() }

    private fun remember(task: BackgroundTask) {
        history.addLast(task)
        // Only the newest HISTORY_LIMIT tasks are kept; the oldest go first.
        while (history.size > HISTORY_LIMIT) history.removeFirst()
    }

    companion object {
        /** Столько символов у payload - дальше режется. */
        const val MAX_PAYLOAD = 4096

        /** Бюджет инструкций. */
        const val INSTRUCTION_BUDGET = 10_000_000L

        private const val HISTORY_LIMIT = 50
    }
}
