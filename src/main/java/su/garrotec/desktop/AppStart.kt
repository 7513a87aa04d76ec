package su.garrotec.desktop

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.graphics.toPainter
import java.awt.Desktop
import java.awt.FileDialog
import java.awt.Frame
import java.io.File
import java.net.InetAddress
import su.garrotec.desktop.lios.DesktopChat
import su.garrotec.desktop.lios.DesktopVault

/** Имя этого компьютера, которое видит телефон. */
fun deviceName(): String =
    System.getenv("COMPUTERNAME")?.takeIf(String::isNotBlank)
        ?: System.getenv("HOSTNAME")?.takeIf(String::isNotBlank)
        ?: runCatching { InetAddress.getLocalHost().hostName }.getOrNull()?.takeIf(String::isNotBlank)
        ?: "Компьютер"

/**
 * Чат Link для приложений LiOS: есть, только пока телефон подключён и чат [pk] ему известен.
 * История отдаётся, лишь пока этот чат открыт в окне.
 */
fun chatPortHandler(host: LinkHost): (String) -> DesktopChat? = { pk ->
    val state = host.state.value
    val chat = state.chats.firstOrNull { it.pk == pk }
    if (state.phase != LinkHost.Phase.CONNECTED || chat == null) null
    else DesktopChat(
        id = pk,
        title = chat.name,
        send = { host.sendText(pk, it) },
        recent = { n ->
            host.state.value.let { s -> if (s.openChat == pk) s.messages.takeLast(n).map { it.text } else null }
        },
        net = { wire, ttl -> host.sendNet(pk, wire, ttl) },
    )
}

/** Подтверждает серверу-посреднику полученные конверты. */
fun relayAckHandler(host: LinkHost): (List<String>) -> Unit = { ids -> if (ids.isNotEmpty()) host.ackRelay(ids) }

/** Значок окон: знак Link, нарисованный в 256 px. */
@Composable
fun rememberWindowIcon(): Painter = remember { LinkIcon.image(256).toPainter() }

/** Открывает файл программой системы, не дожидаясь её. */
fun openFile(file: File) {
    val path = file.absolutePath
    val command = when {
        DesktopVault.isWindows() -> listOf("cmd", "/c", "start", "", path)
        DesktopVault.isMac() -> listOf("open", path)
        else -> listOf("xdg-open", path)
    }
    runCatching {
        ProcessBuilder(command).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start()
    }
        .onFailure { runCatching { Desktop.getDesktop().open(file) } }
}

/** Системный диалог «Сохранить» с именем [name]; null — отказались. Сам ничего не пишет. */
fun chooseSaveMedia(name: String): File? {
    val dialog = FileDialog(null as Frame?, "Сохранить", FileDialog.SAVE)
    dialog.file = name
    dialog.isVisible = true
    val file = dialog.file ?: return null
    return File(dialog.directory, file)
}
