package su.garrotec.desktop.lios

import java.io.File

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Экспорт отчёта в фоне (IO). Результат обёрнут в runCatching. */
suspend fun exportReportResult(file: File): Result<Unit> =
    withContext(Dispatchers.IO) {
        runCatching {
            LiosDesktop.exportReport(file)
            // Discards exportReport's return value so the result is always Result<Unit>.
            Unit
        }
    }
