/*
 * Runs the background export, then reports success or failure through one onMessage call.
 */
package su.garrotec.desktop.lios

import java.io.File

/**
 * Экспорт отчёта + текст статуса для UI.
 */
suspend fun exportReportWithMessage(file: File, onMessage: (String) -> Unit) {
    val ok = exportReportResult(file)
    // Failure shows the exception's message, which prints as null when absent.
    onMessage(
        if (ok.isSuccess) {
            "Отчёт сохранён: ${file.name} — без текста сообщений, ключей и содержимого файлов"
        } else {
            "Отчёт не сохранился: ${ok.exceptionOrNull()?.message}"
        },
    )
}
