package su.garrotec.lios.store

import su.garrotec.lios.LappPackage

/**
 * Клиент Магазина над несколькими источниками и кэшем последнего принятого каталога.
 * Номер каталога ([loadSequence]/[saveSequence]) только растёт: старый каталог — откат.
 */
class StoreClient(
    private val sources: List<StoreSource>,
    private val loadSequence: () -> Long,
    private val saveSequence: (Long) -> Unit,
    private val cache: CatalogCache,
) {
    /**
     * Проверяет каталог каждого источника и кэша и берёт верный с наибольшим номером
     * (при равенстве — из источника). Каталог из источника сохраняется в кэш.
     */
    fun catalog(): StoreCatalog {
        val hw = loadSequence()
        val errors = ArrayList<String>()
        var best: StoreCatalog? = null
        var bestBytes: ByteArray? = null
        for (src in sources) {
            val bytes = runCatching { src.catalog() }
            val c = bytes.mapCatching { StoreCatalog.verify(it, hw) }
            c.exceptionOrNull()?.let { errors += "${src.name}: ${it.message}" }
            val ok = c.getOrNull() ?: continue
            if (best == null || ok.sequence > best.sequence) {
                best = ok
                bestBytes = bytes.getOrNull()
            }
        }
        val cached = cache.read()?.let { b -> runCatching { StoreCatalog.verify(b, hw) }.getOrNull() }
        if (cached != null && (best == null || cached.sequence > best.sequence)) return cached
        val found = best ?: throw StoreException("Магазин недоступен: " + errors.joinToString("; "))
        cache.write(bestBytes!!)
        if (found.sequence > hw) saveSequence(found.sequence)
        return found
    }

    /** Скачивает пакет [entry]: размер, sha256, id, версия и издатель должны сойтись с каталогом. */
    fun download(entry: StoreEntry): Pair<ByteArray, LappPackage> {
        for (src in sources) {
            val bytes = runCatching { src.pkg(entry.file) }.getOrNull() ?: continue
            if (bytes.size.toLong() != entry.size) continue
            if (LappPackage.hex(LappPackage.sha256(bytes)) != entry.sha256) continue
            val pkg = runCatching { LappPackage.read(bytes) }.getOrNull() ?: continue
            if (pkg.manifest.id == entry.id && pkg.manifest.version == entry.version &&
                pkg.publisherFingerprint == entry.publisher
            ) {
                return bytes to pkg
            }
        }
        throw StoreException("Пакет не сошёлся с каталогом")
    }
}
