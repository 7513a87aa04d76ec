/*
 * Writes the link icon as an .ico file to the first argument's path. It then writes a 512-pixel
 * PNG of the same image to the second argument's path.
 */
package su.garrotec.desktop

import java.io.File
import javax.imageio.ImageIO

/**
 * CLI-обёртка над [LinkIcon]: пишет значок `.ico` по первому аргументу.
 */
fun main(args: Array<String>) {
    val out = File(args.firstOrNull() ?: "build/icons/garrotec-link.ico")
    LinkIcon.writeIco(out)
    println("значок собран: ${out.absolutePath} (${out.length()} байт)")

    // Второй аргумент — PNG того же знака; по умолчанию рядом со значком.
    val png = File(args.getOrNull(1) ?: out.absolutePath.removeSuffix(".ico") + ".png")
    png.parentFile?.mkdirs()
    ImageIO.write(LinkIcon.image(512), "png", png)
    println("знак картинкой: ${png.absolutePath} (${png.length()} байт)")
}
