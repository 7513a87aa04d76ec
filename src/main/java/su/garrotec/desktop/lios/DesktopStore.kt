package su.garrotec.desktop.lios

import su.garrotec.lios.store.BundledSource
import su.garrotec.lios.store.CatalogCache
import su.garrotec.lios.store.HttpsSource
import su.garrotec.lios.store.InstallPlan
import su.garrotec.lios.store.InstalledApp
import su.garrotec.lios.store.Revocation
import su.garrotec.lios.store.StoreCatalog
import su.garrotec.lios.store.StoreClient
import su.garrotec.lios.store.StoreEntry
import su.garrotec.lios.store.StoreInstall

/**
 * The desktop's view of the store: a [StoreClient] over the bundled source and, unless the
 * `garrotec.store.server` property is `false`, the HTTPS source of the relay.
 */
object DesktopStore {

    private val file get() = java.io.File(LiosDesktop.root, "store.json")

    /** The last catalog sequence persisted in `store.json`, or 0 if it cannot be read. */
    fun highWater(): Long =
        runCatching { org.json.JSONObject(file.readText()).optLong("sequence") }.getOrDefault(0L)

    /**
     * A getter, so each access builds a fresh StoreClient; if the HTTPS source cannot be built it
     * is dropped and only the bundled source remains.
     */
    val client: StoreClient get() = StoreClient(
        sources = listOfNotNull(
            // bundled files are looked up under store/ first, then at the root
            BundledSource { n -> LiosDesktop.builtinSource("store/$n") ?: LiosDesktop.builtinSource(n) },
            if (System.getProperty("garrotec.store.server") == "false") null
            else runCatching {
                HttpsSource("${su.garrotec.desktop.RelayLink.baseUrl.trimEnd('/')}/api/store/files", 8000)
            }.getOrNull(),
        ),
        loadSequence = { highWater() },
        saveSequence = { n ->
            LiosDesktop.root.mkdirs()
            file.writeText(org.json.JSONObject().put("sequence", n).toString())
        },
        cache = Cache,
    )

    /**
     * Every catalog fetch also syncs the persisted revocation list.
     */
    fun catalog(): StoreCatalog = client.catalog().also { applyRevocations(it) }

    private val revokedFile get() = java.io.File(LiosDesktop.root, "store-revoked.json")

    @Volatile private var revokedCache: List<Revocation>? = null

    private fun revokedList(): List<Revocation> {
        // Read from disk once; later calls use the cache, which applyRevocations keeps current.
        revokedCache?.let { return it }
        val loaded = Revocation.decode(
            runCatching { revokedFile.takeIf { it.isFile }?.readText() }.getOrNull(),
        )
        revokedCache = loaded
        return loaded
    }

    private fun applyRevocations(c: StoreCatalog) {
        // An unchanged list skips the write and the change notification.
        if (revokedList() == c.revoked) return
        LiosDesktop.root.mkdirs()
        revokedFile.writeText(Revocation.encode(c.revoked))
        // Written to disk before the cache and listeners see it, so a failed write leaves both on
        // the old list.
        revokedCache = c.revoked
        LiosDesktop.onRevocationsChanged()
    }

    /** A published block reported by the latest catalog refresh, if any. */
    fun revocation(id: String, publisher: String, version: String): Revocation? =
        Revocation.find(revokedList(), id, publisher, version)

    fun refreshInBackground() {
        // Skipped when the store server is disabled; the daemon thread swallows failures and does
        // not hold up exit.
        if (System.getProperty("garrotec.store.server") == "false") return
        Thread({ runCatching { catalog() } }, "lios-store").apply { isDaemon = true; start() }
    }

    /** The desktop's current install of [id], as the planner sees it. */
    fun installed(id: String): InstalledApp? =
        LiosDesktop.apps().firstOrNull { it.manifest.id == id && it.installed }?.let {
            InstalledApp(
                appId = it.manifest.id,
                version = it.manifest.version,
                securityVersion = it.manifest.securityVersion,
                publisher = it.publisher,
                permissions = it.manifest.permissions.toSet(),
                dev = it.builtin,
            )
        }

    /** Verdict for [entry] against this desktop's own state. */
    fun plan(entry: StoreEntry): InstallPlan =
        StoreInstall.plan(entry, installed(entry.id), LiosDesktop.securityHighWater(entry.id))

    /** Downloads [entry] and describes it as a not yet installed app, without writing it to disk. */
    fun download(entry: StoreEntry): Pair<DesktopApp, ByteArray> {
        // Nothing is persisted here; the result is marked not installed and gets no capabilities.
        val (bytes, pkg) = client.download(entry)
        val app = DesktopApp(
            manifest = pkg.manifest,
            builtin = entry.builtin,
            installed = false,
            trusted = pkg.trusted,
            publisher = pkg.publisherFingerprint,
            sessionType = pkg.manifest.session,
            granted = emptySet(),
        )
        return app to bytes
    }

    /** The signed catalog, kept as a plain file under the root. */
    private object Cache : CatalogCache {
        private val f get() = java.io.File(LiosDesktop.root, "store-catalog.lsc")
        /**
         * A missing or unreadable file reads as no cached catalog.
         */
        override fun read(): ByteArray? = runCatching { f.takeIf { it.isFile }?.readBytes() }.getOrNull()
        override fun write(signed: ByteArray) {
            LiosDesktop.root.mkdirs()
            f.writeBytes(signed)
        }
    }
}
