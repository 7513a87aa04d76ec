package su.garrotec.desktop

import androidx.compose.ui.window.application
import su.garrotec.desktop.lios.LiosCellMain

/** Начало программы: режим ячейки LiOS, передача новому слоту обновления или главное окно. */
fun main(args: Array<String>) {
    // A cell child never picks a slot or opens a window.
    if (LiosCellMain.FLAG in args) LiosCellMain.run()
    // A newer slot was started and takes over.
    if (LinkBoot.handOff(args)) return
    application { ApplicationContent(this) }
}
