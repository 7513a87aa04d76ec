/*
 * Turns the fetch reply into the shared notice: true means downloading has started, false means no
 * phone is connected.
 */
package su.garrotec.desktop

import androidx.compose.runtime.MutableState

class DeviceMediaFetchCallback(
    private val notice: MutableState<String>,
) : (Boolean) -> Unit {

    override fun invoke(ok: Boolean) {
        notice.value = if (ok) "Скачивается с телефона" else "Телефон не подключён"
    }
}
