package su.garrotec.desktop.lios

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import java.io.File
import java.util.HashMap
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledFuture
import kotlin.jvm.internal.Ref
import kotlin.text.Charsets
import org.json.JSONObject
import su.garrotec.lios.AuditLog
import su.garrotec.lios.Capability
import su.garrotec.lios.CapabilityGrant
import su.garrotec.lios.GrantScope
import su.garrotec.lios.LappException
import su.garrotec.lios.LappPackage
import su.garrotec.lios.SessionCheckpoint
import su.garrotec.lios.background.BackgroundManager
import su.garrotec.lios.host.DesktopInstallation
import su.garrotec.lios.host.HostAdapters
import su.garrotec.lios.hostadapter.HostAdapter
import su.garrotec.lios.network.InternetBroker

// Excerpt: this file holds the first part of the LiosDesktop object, which keeps the
// desktop's storage root, vault, host adapter, sessions and background state, and
// builds the list of installed apps from built-in and on-disk packages.
// Members used here but declared in other parts of the object:
//   private fun appsAdd(reg: JSONObject, migrated: Ref.BooleanRef, out: LinkedHashMap<String, DesktopApp>, bytes: ByteArray, builtin: Boolean)
/**
 * LiOS на ПК: приложения — .lapp-пакеты (встроенные и установленные).
 * Хранилище — ~/.garrotec/lios.
 */
object LiosDesktop {

    const val MAX_CELLS = 3

    /** Смена корня сбрасывает хранилище и чекпоинты в памяти. */
    var root = File(System.getProperty("user.home"), ".garrotec/lios")
        set(value) {
            // The vault and in-memory checkpoints belong to the old root. They are dropped so the
            // next access opens storage under the new one.
            field = value
            vaultInstance = null
            memoryCheckpoints.clear()
        }

    private var vaultInstance: DesktopVault? = null

    /** Хранилище под [root], создаётся при первом обращении. */
    val vault: DesktopVault
        get() = vaultInstance ?: DesktopVault(root).also { vaultInstance = it }

    /** Адаптер хоста этой системы; хранилище он получает через [vault]. */
    var host: HostAdapter = HostAdapters.forThisSystem { vault }

    val ON_DESKTOP: Set<Capability> = setOf(
        Capability.CLIPBOARD_READ,
        Capability.CLIPBOARD_WRITE,
        Capability.NOTIFICATION_SHOW,
        Capability.FILE_OPEN_SELECTED,
        Capability.FILE_SAVE_SELECTED,
        Capability.MEDIA_PLAY,
        Capability.NETWORK_INTERNET,
        Capability.NETWORK_NONE,
        Capability.BACKGROUND_RUN,
        Capability.BACKGROUND_NETWORK,
        Capability.BACKGROUND_NOTIFICATION,
        Capability.BACKGROUND_SYNC,
        Capability.SYNC_DATA,
        Capability.CHAT_SEND,
        Capability.CHAT_READ_CURRENT,
        Capability.NETWORK_SESSION,
    )

    val internet = InternetBroker()

    /**
     * Daemon threads do not keep the JVM running after the UI exits.
     */
    private val gatewayPool: ExecutorService = Executors.newFixedThreadPool(2) { r ->
        Thread(r, "lios-gateway").apply { isDaemon = true }
    }

    val sessions: SnapshotStateList<DesktopSession> = mutableStateListOf()

    private val sessionKv = HashMap<String, HashMap<String, String>>()
    private val sessionFiles = HashMap<String, HashMap<String, ByteArray>>()

    /**
     * A single thread runs data work one task at a time, in submission order.
     */
    private val io: ExecutorService = Executors.newSingleThreadExecutor { r ->
        Thread(r, "lios-desktop-data").apply { isDaemon = true }
    }

    private var auditInstance: AuditLog? = null
    private var auditRoot: File? = null
    var auditVersion by mutableStateOf(0)
        private set

    private val background = BackgroundManager()
    var backgroundVersion by mutableStateOf(0)
        private set
    private var backgroundLoop: ScheduledFuture<*>? = null

    private var installationInstance: DesktopInstallation? = null

    var diagnosticsVersion by mutableStateOf(0)
        private set
    var updateNotice by mutableStateOf("")
        private set

    private val netApps: ConcurrentHashMap.KeySetView<String, Boolean> = ConcurrentHashMap.newKeySet()
    private val memoryCheckpoints = ConcurrentHashMap<String, SessionCheckpoint>()

    /**
     * A capability must be both available and listed in ON_DESKTOP.
     */
    fun availableHere(c: Capability): Boolean = c.available && c in ON_DESKTOP

    private fun registryFile() = File(root, "registry.json")
    private fun packagesDir(): File = File(root, "packages").apply { mkdirs() }

    /**
     * A missing or unparsable registry reads as an empty object, so every app then looks
     * unregistered.
     */
    private fun registry(): JSONObject = runCatching {
        JSONObject(registryFile().readText())
    }.getOrDefault(JSONObject())

    private fun saveRegistry(json: JSONObject) {
        root.mkdirs()
        val tmp = File(root, "registry.json.tmp")  // атомарная запись: tmp -> rename
        tmp.writeText(json.toString(2))
        // renameTo can fail when the target already exists on some platforms. In that case the old
        // file is deleted and the rename is tried again.
        if (!tmp.renameTo(registryFile())) {
            registryFile().delete(); tmp.renameTo(registryFile())
        }
        registryVersion++   // Compose-наблюдатели видят реестр иначе
    }

    // registry = { "<appId>": { "publisher": "<fp>", "granted": ["<capability>", ...] } }
    // Версия реестра: Compose видит его изменения.
    var registryVersion by mutableStateOf(0)
        private set

    // Встроенный каталог — .lapp внутри jar.
    var builtinSource: (String) -> ByteArray? =
        { name -> Thread.currentThread().contextClassLoader
            ?.getResourceAsStream("lios-builtin/$name")?.use { it.readBytes() } }

    /**
     * A missing index.txt yields an empty list. Only trimmed lines ending in .lapp count.
     */
    fun builtinNames(): List<String> =
        builtinSource("index.txt")?.toString(Charsets.UTF_8)?.lines()
            ?.map { it.trim() }?.filter { it.endsWith(".lapp") } ?: emptyList()

    /** Разобранный встроенный пакет по id. */
    private fun builtinPackage(id: String): Pair<ByteArray, LappPackage>? {
        for (name in builtinNames()) {
            val bytes = builtinSource(name) ?: continue
            // A built-in that fails to parse is skipped, not thrown, so one bad entry does not
            // hide the rest.
            val pkg = runCatching { LappPackage.read(bytes) }.getOrNull() ?: continue
            if (pkg.manifest.id == id) return bytes to pkg
        }
        return null
    }

    /** Издатель пакета: у встроенного — ключ из .lapp, иначе — записанный
     *  в реестре; иначе null. */
    private fun ownerOf(id: String, reg: JSONObject = registry()): String? =
        builtinPackage(id)?.second?.publisherFingerprint
            ?: reg.optJSONObject(id)?.optString("publisher")?.takeIf { it.isNotBlank() }

    fun packageBytes(id: String): ByteArray? {
        // The owner comes from the built-in key first and then from the registry entry, so it is
        // checked against every on-disk candidate.
        val owner = ownerOf(id)
        packagesDir().resolve("$id.lapp")
            .takeIf { it.isFile }?.readBytes()
            ?.takeIf { bytes ->
                val publisher = runCatching { LappPackage.read(bytes).publisherFingerprint }.getOrNull()
                // An installed package is used only if it parses and has a publisher fingerprint
                // that matches the owner, when an owner is known. Otherwise the built-in bytes are
                // returned, so a file on disk signed by another key never replaces a built-in app
                // or a registered publisher.
                publisher != null && (owner == null || owner == publisher)
            }?.let { return it }
        return builtinPackage(id)?.first
    }

    fun apps(): List<DesktopApp> {
        val reg = registry()
        val out = linkedMapOf<String, DesktopApp>()
        val migrated = Ref.BooleanRef()
        // Built-ins are added before on-disk packages, so they come first in the insertion-ordered
        // result.
        builtinNames().forEach { name ->
            builtinSource(name)?.let { appsAdd(reg, migrated, out, it, builtin = true) }
        }
        packagesDir().listFiles { f -> f.name.endsWith(".lapp") }
            ?.forEach { appsAdd(reg, migrated, out, it.readBytes(), builtin = false) }
        // appsAdd only flags changes to reg, and it is written back once after all packages have
        // been seen.
        if (migrated.element) saveRegistry(reg)   // реестр поправлен — сохраняем
        return out.values.toList()
    }

    /** Сохранённые "всегда"-гранты приложения. */
    private fun alwaysGrants(appId: String): List<CapabilityGrant> {
        val entry = registry().optJSONObject(appId) ?: return emptyList()
        val pub = entry.optString("publisher")
        val arr = entry.optJSONArray("granted") ?: return emptyList()
        // Capability ids that byId does not recognise are dropped.
        return (0 until arr.length()).mapNotNull { Capability.byId(arr.optString(it)) }
            .map { CapabilityGrant(it, appId, pub, GrantScope.ALWAYS) }
    }

    /** Разобрать .lapp-файл, не ставя. */
    fun fromFile(file: File): Pair<DesktopApp, ByteArray> {
        // The size is checked before reading, so a file over 8 MiB (8,388,608 bytes) is never
        // loaded into memory.
        if (file.length() > 8 * 1024 * 1024) throw LappException("Пакет больше 8 МБ")
        val bytes = file.readBytes()
        val pkg = LappPackage.read(bytes)
        return DesktopApp(pkg.manifest, installed = false, builtin = false, trusted = pkg.trusted,
            publisherFingerprint = pkg.publisherFingerprint, sessionKind = pkg.manifest.session, emptySet())
            .let { it to bytes }
    }
}
