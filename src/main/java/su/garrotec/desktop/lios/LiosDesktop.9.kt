package su.garrotec.desktop.lios

import java.io.File
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import org.json.JSONObject
import su.garrotec.lios.AuditKind
import su.garrotec.lios.Capability

object LiosDesktop {

    private var root: File = File(System.getProperty("user.home"), ".garrotec/lios")

    /**
     * A cached pool starts a new thread when none is idle, so gateway tasks never queue behind
     * each other.
     */
    private val gatewayPool: ExecutorService = Executors.newCachedThreadPool()
    private val netApps = ConcurrentHashMap.newKeySet<String>()

    private fun installationVault(dir: File): DesktopVault =
        if (dir == root) vault else DesktopVault(dir)

    private fun isDataFile(file: File): Boolean = file.isFile

    private fun isClosedFor(app: DesktopApp, session: DesktopSession): Boolean =
        session.state == DesktopSession.State.CLOSED && session.appId == app.manifest.id

    private fun onCellMessage(session: DesktopSession, msg: JSONObject, size: Int) {
        session.onCellMessage(msg, size)
    }

    private fun onCellExit(session: DesktopSession, code: Int, tail: String) {
        // A cell that exits after its session is already closed is not reported as a failure.
        if (session.state != DesktopSession.State.CLOSED) {
            session.fail(
                // Exit code 3 means the watchdog stopped a hung cell.
                if (code == 3) {
                    session.error.ifEmpty { "Приложение зависло и остановлено сторожем" }
                } else {
                    // An error already set on the session wins. Otherwise only the last line of a
                    // non-blank tail is shown, so tail "a\nb" with code 1 gives "(код 1): b".
                    session.error.ifEmpty {
                        "Ячейка остановилась (код $code)" +
                            (if (tail.isNotBlank()) ": " + tail.lines().last() else "")
                    }
                }
            )
        }
    }

    private fun runOnGateway(task: Runnable) {
        gatewayPool.execute(task)
    }

    private fun onCapabilityResult(
        session: DesktopSession,
        capability: Capability,
        json: String?,
        reason: String?,
        blocked: Boolean
    ) {
        // The app is recorded on every result, including denials. Repeated adds leave one entry.
        netApps.add(session.appId)
        session.dispatch(Runnable {
            if (json != null) {
                session.deliver("cap", capability.id, json)
            } else {
                // Only blocked denials are audited. A missing reason becomes an empty string.
                if (blocked) {
                    audit(AuditKind.NETWORK_BLOCKED, session.appId, reason ?: "")
                }
                session.deny(capability.id, reason ?: "")
            }
            publishRuntime()
        })
    }
}
