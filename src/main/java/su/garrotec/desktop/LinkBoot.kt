package su.garrotec.desktop

import java.io.File
import org.json.JSONObject
import su.garrotec.lios.host.DirectoryUpdateSource
import su.garrotec.lios.host.HttpsUpdateSource
import su.garrotec.lios.host.LinkSlots
import su.garrotec.lios.host.UpdateSource
import su.garrotec.lios.store.StoreInstall
import su.garrotec.lios.update.Slot

/**
 * A/B slot update wiring for the Link desktop app.
 * - `GARROTEC_UPDATE_URL` overrides the update source (a local directory or a URL);
 * - the `--garrotec-slot` marker tells a started slot not to select a slot again.
 */
object LinkBoot {
    /** Delay before a running slot is marked healthy. */
    const val HEALTH_DELAY_MS: Long = 20_000

    /**
     * Created on first use, so the slot root is resolved only when handOff reaches it or a health
     * check runs.
     */
    val slots: LinkSlots by lazy { LinkSlots(LinkSlots.defaultRoot(), LinkBuild.build) }

    @Volatile
    var slot: Slot? = null
        private set

    fun source(): UpdateSource {
        val env = System.getenv("GARROTEC_UPDATE_URL")?.takeIf(String::isNotBlank)
        // A blank value counts as unset. An existing directory selects a directory source, and any
        // other value is used as the update URL.
        if (env != null && File(env).isDirectory) return DirectoryUpdateSource(File(env))
        return HttpsUpdateSource(env ?: "https://updates.example/download/link/${LinkSlots.platform()}")
    }

    /**
     * Returns true only after the selected boot slot was started with the
     * `--garrotec-slot=A|B` marker; the caller is then expected to exit.
     * When this process already carries the marker, remembers its slot and returns false.
     */
    fun handOff(args: Array<String>): Boolean {
        // The marker is checked first, so a started slot never launches another slot.
        args.firstOrNull { it.startsWith("--garrotec-slot=") }?.let {
            // An unknown slot name leaves slot null, which later turns startHealthCheck into a
            // no-op.
            slot = runCatching { Slot.valueOf(it.substringAfter('=')) }.getOrNull()
            return false
        }
        // When the garrotec.update.boot property is "false", both the factory record and slot
        // selection are skipped.
        if (System.getProperty("garrotec.update.boot") == "false") return false
        // Record the bundled build as the factory baseline; failures are ignored.
        runCatching {
            slots.root.mkdirs()
            File(slots.root, "factory.json").writeText(
                JSONObject()
                    .put("version", LinkBuild.VERSION)
                    .put("security_version", LinkBuild.SECURITY)
                    .put("platform", LinkSlots.platform())
                    .toString(),
            )
        }
        // Any exception during selection or launch yields false, and this process keeps running as
        // the app.
        return runCatching {
            // Without slots.json, this process keeps running.
            if (!File(slots.root, "slots.json").isFile) return false
            val decision = slots.boot()
            val active = decision.slot ?: return false
            val info = slots.table()[active] ?: return false
            // A slot is launched only when compareVersions ranks its version above the bundled
            // VERSION.
            if (StoreInstall.compareVersions(info.version, LinkBuild.VERSION) <= 0) return false
            val executable = slots.executable(active) ?: return false
            ProcessBuilder(executable.path, "--garrotec-slot=${active.name}")
                .directory(executable.parentFile)
                .redirectOutput(ProcessBuilder.Redirect.DISCARD)
                .redirectError(ProcessBuilder.Redirect.DISCARD)
                .start()
            true
        }.getOrDefault(false)
    }

    /** After [HEALTH_DELAY_MS], marks the running slot healthy if [alive] reports true. */
    fun startHealthCheck(alive: () -> Boolean) {
        val active = slot ?: return
        // As a daemon, the thread never keeps the JVM alive. If the process exits within the
        // delay, the slot is not marked healthy.
        Thread({
            runCatching {
                Thread.sleep(HEALTH_DELAY_MS)
                if (alive()) slots.healthy(active)
            }
        }, "garrotec-update-health").apply { isDaemon = true }.start()
    }
}
