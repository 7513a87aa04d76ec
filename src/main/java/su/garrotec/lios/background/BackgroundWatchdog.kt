package su.garrotec.lios.background

/** Сторож фоновых задач: задача, работающая дольше [BackgroundConfig.maxRuntimeSec], просрочена. */
object BackgroundWatchdog {
    fun overdue(task: BackgroundTask, config: BackgroundConfig, now: Long): Boolean =
        task.state == TaskState.RUNNING && now - task.startedAt > config.maxRuntimeSec * 1000L
}
