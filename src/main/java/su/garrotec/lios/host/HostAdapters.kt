/*
 * Runs external commands and probes the host environment. A command gets the caller's stdin in one
 * piece and yields its exit code with its stdout as UTF-8. The window system is derived only from
 * the given env function, so it can be tested with fake values.
 */
package su.garrotec.lios.host

import java.io.ByteArrayOutputStream
import java.io.File
import java.util.concurrent.TimeUnit
import su.garrotec.desktop.lios.CommandRunner
import su.garrotec.desktop.lios.DesktopVault
import su.garrotec.lios.hostadapter.HostAdapter
import su.garrotec.lios.hostadapter.WindowSystem

/** [CommandRunner]: stdin передаётся целиком, stderr вычитывается в фоне. */
val INTERACTIVE = CommandRunner { command, stdin -> runCommand(command, stdin, 15, TimeUnit.MINUTES) }

/** Общий запуск для [INTERACTIVE] и [CommandRunner.SYSTEM]: без оболочки, со сроком ответа. */
internal fun runCommand(command: List<String>, stdin: ByteArray?, timeout: Long, unit: TimeUnit): Pair<Int, String> {
    val p = ProcessBuilder(command).redirectErrorStream(false).start()
    // stderr is drained on a daemon thread so that a process writing a lot to it does not stall
    // while stdout is read; those bytes are discarded.
    val err = Thread { runCatching { p.errorStream.readBytes() } }.apply { isDaemon = true; start() }
    // stdout is read on its own thread too, so the deadline below holds while stdout stays open.
    val out = ByteArrayOutputStream()
    val reader = Thread { runCatching { p.inputStream.copyTo(out) } }.apply { isDaemon = true; start() }
    p.outputStream.use { if (stdin != null) it.write(stdin) }
    // A process still running after the timeout is killed, and the call fails with
    // IllegalStateException naming the program.
    if (!p.waitFor(timeout, unit)) {
        p.destroyForcibly()
        error("${command.first()} не ответил")
    }
    // A background child (wl-copy) may keep stdout or stderr open, so both joins are bounded.
    reader.join(1_000)
    err.join(1_000)
    return p.exitValue() to out.toString(Charsets.UTF_8)
}

/**
 * True if any PATH entry holds an executable named tool; a missing PATH counts as empty.
 */
internal fun onPath(tool: String, path: String? = System.getenv("PATH")): Boolean =
    (path ?: "").split(File.pathSeparator).any { File(it, tool).canExecute() }

// Контрольные символы в названиях/сообщениях — в пробел, лишнее срезается.
internal fun clip(text: String, max: Int) = text.replace(Regex("\\p{Cntrl}"), " ").take(max)

/**
 * Подсистема окон Linux — чистая функция от окружения (в [env] приходит
 * `System.getenv`). Сессия Wayland, в которой есть DISPLAY, —
 * [WindowSystem.X11_ON_WAYLAND].
 */
fun linuxWindowSystem(env: (String) -> String?): WindowSystem {
    // For example, WAYLAND_DISPLAY=wayland-0 with DISPLAY=:0 gives X11_ON_WAYLAND; DISPLAY alone
    // gives X11; neither gives HEADLESS.
    val wayland = !env("WAYLAND_DISPLAY").isNullOrBlank() || env("XDG_SESSION_TYPE") == "wayland"
    val x11 = !env("DISPLAY").isNullOrBlank()
    return when {
        wayland && x11 -> WindowSystem.X11_ON_WAYLAND
        wayland -> WindowSystem.WAYLAND
        x11 -> WindowSystem.X11
        else -> WindowSystem.HEADLESS
    }
}

/** Адаптер хоста под ОС, где запущена программа. */
object HostAdapters {
    /** [vault] передаётся дальше невычисленным: здесь хранилище не открывается. */
    fun forThisSystem(vault: () -> DesktopVault): HostAdapter = when {
        DesktopVault.isWindows() -> WindowsHost(vault)
        DesktopVault.isMac() -> MacHost(vault)
        else -> LinuxHost(vault)
    }
}
