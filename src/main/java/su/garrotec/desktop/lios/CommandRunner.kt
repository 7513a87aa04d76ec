package su.garrotec.desktop.lios

import java.util.concurrent.TimeUnit
import su.garrotec.lios.host.runCommand

/**
 * Запуск внешней программы: argv без оболочки, stdin целиком (`null` — сразу закрыт).
 * Ответ — код выхода и stdout в UTF-8; stderr не возвращается.
 */
fun interface CommandRunner {
    fun run(command: List<String>, stdin: ByteArray?): Pair<Int, String>

    companion object {
        /** Обычный запуск: программа, не ответившая за минуту, убивается. */
        val SYSTEM: CommandRunner = CommandRunner { command, stdin -> runCommand(command, stdin, 60, TimeUnit.SECONDS) }
    }
}
