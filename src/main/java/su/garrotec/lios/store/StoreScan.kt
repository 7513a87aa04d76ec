/*
 * Checks a .lapp package, given as raw bytes, for the Store and builds a report with one entry per
 * check, each marked pass, warn or fail. scan first records the size check and every step of the
 * package verifier. If the verifier returns a parsed package, scan goes on to check the format,
 * min_lios, permissions, network, sensitive access, background work, resources, listing text,
 * publisher key and update rules. The private pass, warn and fail helpers append to one shared
 * list, so the report keeps checks in the order the code runs them. require calls scan and throws
 * when the report does not pass.
 */
package su.garrotec.lios.store

import org.json.JSONObject
import su.garrotec.lios.Capability
import su.garrotec.lios.LappException
import su.garrotec.lios.LappPackage
import su.garrotec.lios.LiosTrust
import su.garrotec.lios.LiosVersion

/**
 * Сканер пакетов для Магазина.
 * Полная автоматическая валидация → понятный отчёт на русском.
 */
object StoreScan {
    /**
     * 8 × 1024 × 1024 = 8,388,608 bytes. A package of exactly this size passes, and one byte more
     * fails.
     */
    const val MAX_SIZE = 8L * 1024 * 1024
    private const val BIG_MEMORY_MB = 128

    /**
     * Проверить пакет и собрать отчёт по всем проверкам.
     */
    fun scan(
        bytes: ByteArray,
        previous: StoreEntry? = null,
        expectedPublisher: String? = null,
        trusted: Set<String> = LiosTrust.PUBLISHERS
    ): ScanReport {
        // Checks are collected in call order. A failing check does not stop the scan: an oversized
        // package is still passed to the verifier.
        val checks = mutableListOf<ScanCheck>()
        // The archive hash is computed before any validation, so even the early-return report
        // below carries it.
        val sha = LappPackage.hex(LappPackage.sha256(bytes))

        // 1. Размер.
        if (bytes.size > MAX_SIZE) {
            checks.fail("size", "пакет больше 8 МБ")
        } else {
            // Integer division rounds down, so a 1,500-byte package is shown as "1 КБ".
            checks.pass("size", "${bytes.size / 1024} КБ")
        }

        // 2. Всё, что проверяет сам верификатор пакета.
        val inspection = LappPackage.inspect(bytes, trusted)
        // Each verifier step becomes its own check, named with a "chain." prefix, and keeps the
        // step's detail text.
        for (step in inspection.steps) {
            if (step.ok) checks.pass("chain.${step.name}", step.detail)
            else checks.fail("chain.${step.name}", step.detail)
        }

        // Without a parsed package, the report has empty or zero identity fields but keeps the
        // hash, the size and the checks gathered so far. All later checks are skipped.
        val pkg = inspection.pkg
            ?: return ScanReport(
                "", "", "", 0, "", "", sha, "", bytes.size.toLong(), "",
                emptyList(), emptyList(), checks, ""
            )
        val manifest = pkg.manifest
        // The raw manifest JSON is parsed again only to read min_lios. If parsing fails, an empty
        // object is used, which makes min_lios fall back to "1.0".
        val json = runCatching { JSONObject(pkg.manifestJson) }.getOrNull() ?: JSONObject()

        // 3. Формат: Магазин принимает формат 3 и выше (подпись разработчика).
        if (pkg.format < 3) {
            checks.fail("format", "формат ${pkg.format} — в Магазин только формат 3 (lios pack)")
        } else {
            // Only format 4 and above gets the universal note. Format 3 passes without it.
            val universalNote = if (pkg.format >= 4) " · универсальный (3.0)" else ""
            checks.pass("format", "формат ${pkg.format}: hashes.json и подпись разработчика$universalNote")
        }

        // 4. min_lios: корректная версия, которую поддерживает эта LIOS.
        val minLios = json.optString("min_lios", "1.0").ifEmpty { "1.0" }
        when {
            // Order matters: a malformed version string is reported before satisfies is ever asked
            // about it.
            !LiosVersion.isValid(minLios) ->
                checks.fail("min_lios", "min_lios «$minLios» — не версия вида 2.8")
            !LiosVersion.satisfies(minLios) ->
                checks.fail("min_lios", "нужна LIOS $minLios, а эта проверка — 3.0")
            else ->
                checks.pass("min_lios", "LIOS ≥ $minLios")
        }

        // 5. Права из доступного приложениям набора.
        val unavailable = manifest.permissions.filter { !it.available }
        // The failure names every unavailable permission by id, comma-separated.
        if (unavailable.isNotEmpty()) {
            checks.fail(
                "permissions.available",
                "приложениям .lapp недоступно: ${unavailable.joinToString { it.id }}"
            )
        } else {
            checks.pass(
                "permissions.available",
                if (manifest.permissions.isEmpty()) "ничего не просит" else "все права доступны приложениям"
            )
        }

        // 6. Каждое право обосновано (network.none не требует причины).
        val needReason = manifest.permissions.filter { it != Capability.NETWORK_NONE }
        // A reason that is missing or blank only produces a warning. When network.none is the only
        // permission, or there are no permissions, no permissions.reasons entry is added at all.
        val missingReason = needReason.filter { pkg.permissionReasons[it].isNullOrBlank() }
        if (missingReason.isNotEmpty()) {
            checks.warn(
                "permissions.reasons",
                "нет объяснения в permissions.toml: ${missingReason.joinToString { it.id }}"
            )
        } else if (needReason.isNotEmpty()) {
            checks.pass("permissions.reasons", "каждое право объяснено")
        }

        // 7. Сеть: список хостов или явный network.none.
        if (manifest.permissions.contains(Capability.NETWORK_INTERNET)) {
            // Internet access is always a warning. Hosts starting with "*." are listed a second
            // time, so the reviewer sees that whole subdomain trees are allowed.
            val wildcards = manifest.networkHosts.filter { it.startsWith("*.") }
            val detail = buildString {
                append("интернет: ${manifest.networkHosts.joinToString()}")
                if (wildcards.isNotEmpty()) append(" · поддомены целиком: ${wildcards.joinToString()}")
            }
            checks.warn("network", detail)
        } else {
            checks.pass(
                "network",
                if (manifest.permissions.contains(Capability.NETWORK_NONE)) "объявлено: без сети"
                else "в интернет не ходит"
            )
        }

        // 8. Чувствительные доступы.
        val sensitive = manifest.permissions.filter {
            // Only these six capabilities count as sensitive. When none is requested, no
            // "sensitive" entry is added.
            it in setOf(
                Capability.CAMERA_CAPTURE, Capability.MEDIA_CREATE,
                Capability.MICROPHONE_RECORD, Capability.LOCATION_REQUEST,
                Capability.CLIPBOARD_READ, Capability.CHAT_READ_CURRENT
            )
        }
        if (sensitive.isNotEmpty()) {
            checks.warn(
                "sensitive",
                "чувствительное: ${sensitive.joinToString { PermissionSummary.title(it) }}"
            )
        }

        // 9. Фоновая работа.
        if (manifest.background != null || manifest.permissions.contains(Capability.BACKGROUND_RUN)) {
            checks.warn("background", "работает в фоне (с квотой)")
        }

        // 10. Ресурсы.
        if (manifest.resources.memoryMb > BIG_MEMORY_MB) {
            checks.warn("resources", "память ${manifest.resources.memoryMb} МБ — больше обычных 128")
        } else {
            checks.pass(
                "resources",
                "память ${manifest.resources.memoryMb} МБ, хранилище ${manifest.resources.storageKb} КБ"
            )
        }

        // 11. Понятное описание для человека.
        if (manifest.description.isBlank()) {
            checks.warn("listing", "нет описания — в Магазине будет пустая строка")
        } else {
            // The detail shows only the first 60 characters of the description.
            checks.pass("listing", "«${manifest.name}»: ${manifest.description.take(60)}")
        }

        // 12. Ключ пакета совпадает с ключом аккаунта разработчика.
        if (expectedPublisher != null) {
            if (pkg.publisherFingerprint != expectedPublisher) {
                checks.fail(
                    "publisher",
                    "подписан ключом ${pkg.publisherFingerprint}, " +
                        "а у аккаунта разработчика — $expectedPublisher"
                )
            } else {
                checks.pass("publisher", "ключ аккаунта разработчика $expectedPublisher")
            }
        }

        // 13. Обновление: same id, тот же издатель, version больше, security_version не ниже.
        if (previous != null) {
            // Old permission ids that Capability.byId cannot map are dropped, so newPermissions
            // holds only capabilities that are absent from the mapped old set.
            val oldPermissions = previous.permissions.mapNotNull(Capability::byId).toSet()
            val newPermissions = manifest.permissions.toSet() - oldPermissions
            // Only the first rule that fails is reported. For example, an entry with a different
            // id and an older version reports only the id mismatch.
            when {
                previous.id != manifest.id ->
                    checks.fail("update", "в Магазине под этим местом другое приложение: ${previous.id}")
                previous.publisher != pkg.publisherFingerprint ->
                    checks.fail(
                        "update",
                        "другой издатель (${pkg.publisherFingerprint} вместо ${previous.publisher}) — " +
                            "это подмена, а не обновление"
                    )
                // An equal version also fails: republishing 1.2 over 1.2 gives a result of 0,
                // which is rejected.
                StoreInstall.compareVersions(manifest.version, previous.version) <= 0 ->
                    checks.fail("update", "версия ${manifest.version} не новее опубликованной ${previous.version}")
                manifest.securityVersion < previous.securityVersion ->
                    checks.fail(
                        "update",
                        "версия безопасности ${manifest.securityVersion} ниже опубликованной ${previous.securityVersion}"
                    )
                else -> {
                    // A raised security version passes and is marked as a security patch. An equal
                    // one passes without the note.
                    val sec = if (manifest.securityVersion > previous.securityVersion) " · заплатка безопасности" else ""
                    checks.pass("update", "обновление ${previous.version} → ${manifest.version}$sec")
                }
            }
            // This warning does not depend on the update result above, so it appears even when the
            // update check failed.
            if (newPermissions.isNotEmpty()) {
                checks.warn(
                    "update.permissions",
                    "новые права — человек подтвердит заново: ${newPermissions.joinToString { it.id }}"
                )
            }
        } else {
            checks.pass("update", "новое приложение")
        }

        // The human-readable summary is built from the manifest and the per-permission reasons,
        // labelled with the app's name and version.
        val summary = PermissionSummary.of(manifest, pkg.permissionReasons)
            .format(manifest.name, manifest.version)
        return ScanReport(
            appId = manifest.id,
            name = manifest.name,
            version = manifest.version,
            securityVersion = manifest.securityVersion,
            publisher = pkg.publisherFingerprint,
            developer = pkg.developerName,
            archiveSha256 = sha,
            contentHash = LappPackage.contentHash(bytes) ?: "",
            sizeBytes = bytes.size.toLong(),
            minLios = minLios,
            permissions = manifest.permissions.map { it.id },
            network = manifest.networkHosts,
            checks = checks,
            summary = summary
        )
    }

    /** Как [scan], но при проваленных проверках кидает [LappException]. */
    fun require(
        bytes: ByteArray,
        previous: StoreEntry? = null,
        expectedPublisher: String? = null,
        trusted: Set<String> = LiosTrust.PUBLISHERS
    ): ScanReport {
        val report = scan(bytes, previous, expectedPublisher, trusted)
        // The message joins the details of report.failures with "; ", giving one text that lists
        // every failure.
        if (!report.passed) {
            throw LappException(
                "Автоматическая проверка не пройдена: " +
                    report.failures.joinToString("; ") { it.detail }
            )
        }
        return report
    }

    /**
     * The three helpers differ only in the level they record. Each one appends to the list it is
     * called on.
     */
    private fun MutableList<ScanCheck>.pass(id: String, detail: String) =
        add(ScanCheck(id, ScanLevel.PASS, detail))

    private fun MutableList<ScanCheck>.warn(id: String, detail: String) =
        add(ScanCheck(id, ScanLevel.WARN, detail))

    private fun MutableList<ScanCheck>.fail(id: String, detail: String) =
        add(ScanCheck(id, ScanLevel.FAIL, detail))
}
