/*
 * Fetches the doctor report and safe mode together on the IO dispatcher.
 */
package su.garrotec.desktop.lios

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import su.garrotec.lios.diagnostics.DoctorReport
import su.garrotec.lios.recovery.SafeMode

/** Диагностика + safe-mode в фоне (IO); при ошибке — null. */
suspend fun loadDoctorState(): Pair<DoctorReport, SafeMode>? =
    withContext(Dispatchers.IO) {
        // An exception from either call drops both results to null.
        runCatching { LiosDesktop.doctor() to LiosDesktop.safeMode() }.getOrNull()
    }
