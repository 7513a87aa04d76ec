/*
 * Launches another program's main on a daemon thread and waits up to about 30 s for its first
 * visible frame. It then prints that frame's title, size and icon presence, runs optional static
 * probe methods and sends the frame a close event. underDisplay starts this probe in a child JVM
 * under xvfb-run, with a 1400x1000 screen and software rendering. It collects the child's merged
 * output and its exit code. Output lines are pipe-separated, so a caller can split them.
 */
package su.garrotec.desktop

import java.awt.EventQueue
import java.awt.Frame
import java.awt.event.WindowEvent
import kotlin.concurrent.thread

/** Runs a program's main under a display, prints its first frame, then closes that frame. */
object WindowProbe {
    @JvmStatic
    fun main(args: Array<String>) {
        val entry = Class.forName(args[0]).getMethod("main", Array<String>::class.java)
        // A daemon thread lets the JVM exit even if the program's main never returns; the program
        // gets an empty argument array.
        thread(isDaemon = true) { entry.invoke(null, arrayOf<String>()) }
        var frame: Frame? = null
        // 300 polls of 100 ms make about 30 s; the sleep sits inside the null check, so polling
        // stops pausing once a frame is found. Width > 0 skips frames that show but are not laid
        // out yet.
        repeat(300) { if (frame == null) { frame = Frame.getFrames().firstOrNull { it.isShowing && it.width > 0 }; Thread.sleep(100) } }
        val f = frame ?: error("no frame")
        Thread.sleep(1_500)
        println("frame|${f.title}|${f.width}x${f.height}|icon=${f.iconImages.isNotEmpty() || f.iconImage != null}")
        // Each extra argument names a class whose probe method is invoked with no receiver, so it
        // must be static; its result prints as "check|class|result".
        args.drop(1).forEach { println("check|$it|" + Class.forName(it).getMethod("probe").invoke(null)) }
        // WINDOW_CLOSING is dispatched on the event thread, so the program's own close handling
        // runs.
        EventQueue.invokeAndWait { f.dispatchEvent(WindowEvent(f, WindowEvent.WINDOW_CLOSING)) }
    }
}

/** Runs [main] under `xvfb-run` through [WindowProbe]; returns its exit code and output. */
fun underDisplay(main: String, vararg extra: String, props: List<String> = emptyList()): Pair<Int, String> {
    val jvm = java.io.File(System.getProperty("java.home"), "bin/java").path
    val process = ProcessBuilder(
        listOf("xvfb-run", "-a", "-s", "-screen 0 1400x1000x24", jvm, "-Dskiko.renderApi=SOFTWARE") + props +
            listOf("-cp", System.getProperty("java.class.path"), "su.garrotec.desktop.WindowProbe", main) + extra,
    ).redirectErrorStream(true).start()
    val out = StringBuilder()
    // The output is drained on its own thread, so the child cannot block on a full pipe while
    // waitFor waits.
    val reader = thread { process.inputStream.bufferedReader().forEachLine { out.appendLine(it) } }
    val done = process.waitFor(90, java.util.concurrent.TimeUnit.SECONDS)
    // On timeout the child is killed and the exit code is reported as -1.
    if (!done) process.destroyForcibly()
    // The bounded join keeps a stuck reader from hanging the caller; whatever was read by then is
    // returned.
    reader.join(5_000)
    return (if (done) process.exitValue() else -1) to out.toString()
}
