package su.garrotec.desktop.lios

import su.garrotec.lios.ai.AiWire
import java.io.BufferedReader
import java.io.InputStreamReader
import java.io.PrintStream
import kotlin.system.exitProcess

/** Точка входа отдельного JVM-процесса AI Cell на десктопе.
 *
 *  Запускается [DesktopAiCell] (с ключом [FLAG] или через главный класс):
 *  читает одну строку запроса из stdin, исполняет её через [AiWire]
 *  и печатает одну строку ответа в stdout. */
object AiCellMain {

    const val FLAG = "--ai-cell"

    @JvmStatic
    fun main(args: Array<String>) {
        run()
    }

    fun run(): Nothing {
        // Only the first line is read; an immediate end of input gives an empty job.
        val job = BufferedReader(InputStreamReader(System.`in`, Charsets.UTF_8)).readLine().orEmpty()
        val out = PrintStream(System.out, /* autoFlush = */ true, "UTF-8")
        out.println(AiWire.execute(job))
        out.flush()
        // The process always ends after one answer, so run never returns.
        exitProcess(0)
    }
}
