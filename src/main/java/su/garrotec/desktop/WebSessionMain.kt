/*
 * Runs an HTML session from the command line in a fresh temporary root. It prints the launch URL,
 * can open a browser, and blocks until the session closes. A shutdown hook closes the session on
 * Ctrl+C.
 */
package su.garrotec.desktop

import java.awt.Desktop
import java.net.URI
import java.nio.file.Files

object WebSessionMain {
    fun run(args: Array<String>) {
        val root = Files.createTempDirectory("garrotec-html-").toFile()
        val host = LinkHost("Garrotec HTML", devMode = true, rootDir = root)
        WebSession(host, root).use { session ->
            val cleanupThread = Thread({ session.close() }, "garrotec-html-cleanup")
            Runtime.getRuntime().addShutdownHook(cleanupThread)
            try {
                session.start()
                println("Garrotec HTML session: ${session.launchUrl}")
                println("Scan the QR in Garrotec > Link to computer. Compare both codes. Ctrl+C ends this session.")
                if ("--no-browser" !in args) {
                    // If opening a browser fails, the session still runs.
                    runCatching { Desktop.getDesktop().browse(URI(session.launchUrl)) }
                }
                session.awaitClosed()
            } finally {
                runCatching {
                    // Wrapped because removeShutdownHook throws once JVM shutdown has begun.
                    Runtime.getRuntime().removeShutdownHook(cleanupThread)
                }
            }
        }
    }
}
