package su.garrotec.desktop.lios

import su.garrotec.lios.ai.AiDenied
import su.garrotec.lios.ai.AiResult
import su.garrotec.lios.ai.AiWire
import java.io.File
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException

/** AI Cell на десктопе.
 *
 *  Каждый запрос исполняется в отдельном процессе по протоколу [AiWire]:
 *  одна строка запроса в stdin → одна строка ответа из stdout, с
 *  таймаутом 30 с. */
object DesktopAiCell {

    const val TIMEOUT_MS = 30_000L

    /** Команда запуска ячейки: либо тот же исполняемый файл с ключом
     *  [AiCellMain.FLAG], либо `java` из `java.home` с тем же classpath
     *  и главным классом [AiCellMain]. */
    private fun command(): List<String> {
        // Если текущий процесс запущен не через `java` —
        // переиспользуем его же исполняемый файл, подставив флаг.
        // Иначе — тот же classpath в обычном `java` процессе.
        val self = ProcessHandle.current().info().command().orElse("")
        // An empty or java-named command falls back to a plain java launch; any other executable
        // is reused with FLAG.
        if (self.isNotEmpty() && !File(self).name.lowercase().startsWith("java")) {
            return listOf(self, AiCellMain.FLAG)
        }
        val javaExe = File(
            System.getProperty("java.home"),
            if (DesktopVault.isWindows()) "bin/java.exe" else "bin/java",
        )
        // The cell gets at most 256 MB of heap and runs headless.
        return listOf(
            javaExe.absolutePath,
            "-Xmx256m",
            "-Dfile.encoding=UTF-8",
            "-Dstdout.encoding=UTF-8",
            "-cp", System.getProperty("java.class.path"),
            "-Djava.awt.headless=true",
            "su.garrotec.desktop.lios.AiCellMain",
        )
    }

    /** PID последней запущенной ячейки. */
    @Volatile
    var lastPid: Long = 0L
        private set

    /** Отправить [job] в ячейку, дождаться ответа в пределах [TIMEOUT_MS]. */
    fun ask(job: String): AiResult {
        val process = ProcessBuilder(command()).redirectErrorStream(false).start()
        // This is set before the job is written, so it is updated even if the request fails.
        lastPid = process.pid()
        try {
            // Closing the writer closes the cell's stdin, so the cell sees end of input after the
            // single line.
            process.outputStream.bufferedWriter(Charsets.UTF_8).use { w ->
                w.write(job)
                w.newLine()
            }
            // readLine runs on another thread so that get can give up after TIMEOUT_MS.
            val line = CompletableFuture.supplyAsync {
                process.inputStream.bufferedReader(Charsets.UTF_8).readLine()
            }.get(TIMEOUT_MS, TimeUnit.MILLISECONDS)
            // A null line means stdout closed with no answer.
            return AiWire.answer(line ?: throw AiDenied("AI Cell не ответила"))
        } catch (_: TimeoutException) {
            throw AiDenied("AI Cell не уложилась в 30 с")
        } finally {
            // This runs on every path, including timeout: it waits up to 5 s for exit, then kills
            // the process.
            if (!process.waitFor(5, TimeUnit.SECONDS)) {
                process.destroyForcibly()
            }
        }
    }
}
