/*
 * Turns a bytes reply into a notice: null means the item is not downloaded here yet, otherwise the
 * bytes are written to the chosen file.
 */
package su.garrotec.desktop

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.MutableState
import java.io.File

class DeviceMediaSaveCallback(
    private val items: LazyItemScope,
    private val target: File,
    private val notice: MutableState<String>,
) : (ByteArray?) -> Unit {

    override fun invoke(data: ByteArray?) {
        notice.value = if (data == null) {
            "Байтов ещё нет здесь — «Скачать сюда»"
        } else {
            // Write errors become a failure notice with the exception message instead of being
            // thrown.
            runCatching { target.writeBytes(data); "Сохранено: ${target.path}" }
                .getOrElse { "Не сохранилось: ${it.message}" }
        }
    }
}
