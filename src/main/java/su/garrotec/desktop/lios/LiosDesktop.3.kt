package su.garrotec.desktop.lios

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import java.io.File
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import javax.swing.SwingUtilities
import su.garrotec.desktop.DeskDevices
import su.garrotec.lios.AuditKind
import su.garrotec.lios.background.BackgroundManager
import su.garrotec.lios.background.BackgroundTask
import su.garrotec.lios.background.FinishReason
import su.garrotec.lios.background.Trigger
import su.garrotec.lios.host.DesktopInstallation
import su.garrotec.lios.recovery.SafeMode
import su.garrotec.lios.update.AppTrial

object LiosDesktop {

    /** Корень LiOS на рабочем столе: ~/.garrotec/lios. */
    var root: File = File(System.getProperty("user.home"), ".garrotec/lios")

    /** Сессии приложений на рабочем столе. Правит только EDT. */
    val sessions: SnapshotStateList<DesktopSession> = mutableStateListOf()

    /** Источник байтов встроенных мини-приложений по пути. */
    lateinit var builtinSource: (String) -> ByteArray

    /** Планировщик фоновых задач LiOS. */
    lateinit var background: BackgroundManager

    private var backgroundLoop: ScheduledFuture<*>? = null

    private var installationInstance: DesktopInstallation? = null

    /**
     * Установка LiOS. Пересоздаётся, когда сменился корень LiOS или корень устройств.
     */
    val installation: DesktopInstallation
        get() {
            val cached = installationInstance
            // The cached installation is reused only while both roots match; changing either one
            // builds a new installation on the next read.
            if (cached != null && cached.root == root && cached.devicesRoot == DeskDevices.root) {
                return cached
            }
            return DesktopInstallation(
                root, DeskDevices.root, builtinSource, { installationVault(it) },
            ).also { installationInstance = it }
        }

    /**
     * Счётчик изменений диагностики; растёт при каждом переключении безопасного режима.
     */
    var diagnosticsVersion by mutableStateOf(0)
        private set

    /** Состояние безопасного режима. */
    fun safeMode(): SafeMode = installation.safeMode()

    fun setSafeMode(enabled: Boolean, reason: String = "") {
        installation.setSafeMode(enabled, reason)
        // The detail is "включён" or "включён: reason" when a reason is given, otherwise
        // "выключен".
        audit(
            AuditKind.SAFE_MODE, "",
            if (enabled) "включён" + (if (reason.isBlank()) "" else ": $reason") else "выключен",
        )
        diagnosticsVersion++
        registryVersion++
    }

    /** Почему приложение НЕ запустится сейчас через обычный вход; null — пускать можно. */
    fun launchBlock(app: DesktopApp): String? {
        // A revocation is checked first, so its message wins over the safe-mode block.
        DesktopStore.revocation(app.manifest.id, app.publisher, app.manifest.version)
            ?.message(app.manifest.name)?.let { return it }
        return safeMode().launchBlock(app.builtin)
    }

    /** Список отзывов изменился — закрыть открытые сессии отозванных приложений. */
    internal fun onRevocationsChanged() {
        // Sessions are edited only on the EDT. filter builds a separate list, so close can change
        // sessions during the loop.
        SwingUtilities.invokeLater {
            sessions.filter {
                it.state != DesktopSession.State.CLOSED &&
                    DesktopStore.revocation(it.app.manifest.id, it.app.publisher, it.app.manifest.version) != null
            }.forEach { session ->
                audit(AuditKind.CELL_KILLED, session.app.manifest.id, "отозвано Garrotec")
                close(session)
            }
        }
    }

    /** Текст уведомления об обновлениях. */
    var updateNotice by mutableStateOf("")

    /** Пробный период приложения — в его записи рядом с установленной версией. */
    internal fun trialOf(appId: String): AppTrial? =
        AppTrial.fromJson(registry().optJSONObject(appId)?.optJSONObject("trial"))

    private fun setTrial(appId: String, trial: AppTrial?) {
        val json = registry()
        // With no registry entry for the app, nothing is written.
        val entry = json.optJSONObject(appId) ?: return
        if (trial == null) entry.remove("trial") else entry.put("trial", trial.toJson())
        saveRegistry(json)
    }

    /** Подтверждает пробное обновление: запись о пробе убирается. */
    internal fun confirmTrial(appId: String) {
        // With no trial on record, nothing is changed or audited.
        val trial = trialOf(appId) ?: return
        setTrial(appId, null)
        audit(AuditKind.INSTALL, appId, "обновление ${trial.fromVersion} → ${trial.toVersion} подтверждено работой")
    }

    /**
     * Один тик фоновых задач: сначала запускаем просроченные синхронизации, затем две фазы
     * [BackgroundManager.tick] — остановить задачи, вышедшие за лимит времени (их сессии
     * закрываются), и запустить новые. Вызывается на EDT.
     */
    fun backgroundTick(dispatch: (Runnable) -> Unit = {}) {
        background.dueSync().forEach { triggerBackground(it, Trigger.SYNC) }
        val actions = background.tick()
        actions.kill.forEach { task ->
            // Время вышло: останавливаем ячейку и закрываем её сессию.
            sessions.firstOrNull { it.backgroundTask?.id == task.id }?.let { session ->
                session.cell?.stop()
                session.cell = null
                close(session)
            }
            // The task is finished even if no session ran it. Without a registration the detail
            // reads "дольше 0 с".
            background.finish(
                task, FinishReason.TIMEOUT,
                "дольше ${background.registration(task.appId)?.config?.maxRuntimeSec ?: 0} с",
            )
            audit(AuditKind.BACKGROUND, task.appId, "${task.trigger.id}: остановлено сторожем")
        }
        actions.start.forEach { startBackground(it, dispatch) }
        // The version is bumped only when the tick killed or started something.
        if (actions.kill.isNotEmpty() || actions.start.isNotEmpty()) backgroundVersion++
    }

    /**
     * Фоновый цикл: запускается один раз и тикает раз в секунду, выполняя тик на EDT.
     */
    fun startBackgroundLoop() {
        if (backgroundLoop != null) return
        registerAllBackground()
        backgroundLoop = Executors.newSingleThreadScheduledExecutor {
            // A daemon thread, so the loop never keeps the JVM alive on its own.
            Thread(it, "lios-background").apply { isDaemon = true }
        }.scheduleWithFixedDelay({
            // invokeAndWait holds the scheduler thread until the tick finishes on the EDT, so with
            // a fixed delay ticks never overlap. runCatching keeps a failed tick from cancelling
            // all later runs of the scheduled task.
            runCatching { SwingUtilities.invokeAndWait { backgroundTick() } }
        }, 1L, 1L, TimeUnit.SECONDS)
    }

    /**
     * Запускает фоновую задачу: отдаёт её уже открытому свободному приложению, откладывает,
     * если сессия приложения занята или ещё поднимается, иначе поднимает новую сессию.
     * Вызывается на EDT.
     */
    private fun startBackground(task: BackgroundTask, dispatch: (Runnable) -> Unit) {
        // Приложение уже открыто и свободно — отдаём ему событие.
        sessions.firstOrNull {
            // Only a running session that is not already serving a background task takes the
            // event; the task is finished as soon as the event is delivered.
            it.appId == task.appId && it.state == DesktopSession.State.RUNNING &&
                it.backgroundTask == null
        }?.let { live ->
            live.deliver("background", task.trigger.id, task.payload)
            background.finish(task, FinishReason.COMPLETED, "приложение было открыто")
            return
        }
        // Сессия есть, но занята или ещё поднимается — откладываем задачу.
        if (sessions.any { it.appId == task.appId && it.state != DesktopSession.State.CLOSED }) {
            background.suspend(task, "приложение запускается")
            return
        }
        val app = apps().firstOrNull { it.manifest.id == task.appId && it.installed }
        val session = app?.let { launch(it, dispatch, task = task) }
        // A crashed session is not CLOSED, so it is closed here; otherwise the check above would
        // keep suspending later tasks for this app.
        if (session == null || session.state == DesktopSession.State.CRASHED) {
            background.finish(
                task, FinishReason.CANCELLED,
                if (app == null) "приложения нет" else "ячейка не запустилась",
            )
            if (session != null) close(session)
        }
    }

    /** Фоновая сессия завершилась — итог в [BackgroundManager], сессия закрывается. */
    internal fun backgroundDone(session: DesktopSession, reason: FinishReason, detail: String = "") {
        // Clearing the task first makes a repeated call return early, so a task is finished and
        // its session closed only once.
        val task = session.backgroundTask ?: return
        session.backgroundTask = null
        background.finish(task, reason, detail)
        if (reason != FinishReason.COMPLETED) {
            audit(AuditKind.BACKGROUND, task.appId, "${task.trigger.id}: ${reason.title}")
        }
        close(session)
        backgroundVersion++
    }
}
