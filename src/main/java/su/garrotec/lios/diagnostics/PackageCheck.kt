package su.garrotec.lios.diagnostics

import su.garrotec.lios.LappException
import su.garrotec.lios.LappPackage

/**
 * Проверка установленных пакетов: [verify] вычисляет [AppVerdict] для одного пакета,
 * [summary] сворачивает вердикты в один [CheckResult].
 */
object PackageCheck {

    /** Вердикт по одному [InstalledPackage] (состояние записи + строгое чтение байтов). */
    fun verify(p: InstalledPackage): AppVerdict {
        val bytes = p.bytes
        if (bytes == null) {
            // Байтов нет: пакет встроен в сборку, лежит в карантине или пропал.
            if (p.builtin) return AppVerdict(p.id, AppVerdictKind.BUNDLED, builtIn = true)
            p.quarantined?.let {
                return AppVerdict(
                    p.id,
                    AppVerdictKind.QUARANTINED,
                    Redactor.message(it),
                )
            }
            return AppVerdict(p.id, AppVerdictKind.MISSING)
        }

        // Only LappException messages reach the verdict, redacted. Any other runtime failure shows
        // just its class name, so its message never appears.
        val pkg = try {
            LappPackage.read(bytes)
        } catch (e: LappException) {
            return AppVerdict(p.id, AppVerdictKind.BROKEN, Redactor.message(e.message), builtIn = p.builtin)
        } catch (e: RuntimeException) {
            return AppVerdict(p.id, AppVerdictKind.BROKEN, "не читается: ${e.javaClass.simpleName}", builtIn = p.builtin)
        }

        // id внутри manifest должен совпадать с записью; иначе пакет выдаёт себя не за то.
        if (pkg.manifest.id != p.id) {
            return verdict(p, pkg, AppVerdictKind.BROKEN, "в пакете id ${pkg.manifest.id}")
        }
        // Издатель должен остаться тем же: издатель встроенного пакета, иначе записанный
        // при установке.
        val pinned = p.bundledPublisher ?: p.recordedPublisher
        // A null or blank pin skips the publisher check. A bundled publisher takes precedence over
        // the one recorded at install.
        if (!pinned.isNullOrBlank() && pinned != pkg.publisherFingerprint) {
            return verdict(p, pkg, AppVerdictKind.PUBLISHER_MISMATCH, "издатель ${pkg.publisherFingerprint}, закреплён $pinned")
        }
        // Откат: securityVersion не ниже максимального сохранённого.
        return try {
            LappPackage.checkSecurityVersion(pkg, p.securityHighWater)
            verdict(p, pkg, AppVerdictKind.OK)
        } catch (_: LappException) {
            verdict(p, pkg, AppVerdictKind.ROLLBACK, "${pkg.manifest.securityVersion} < ${p.securityHighWater}")
        }
    }

    /**
     * Свернуть вердикты в одну строку: fail, если есть плохой вердикт; warn, если есть пакеты
     * в карантине; иначе pass со счётом проверенных и встроенных в сборку пакетов.
     */
    fun summary(verdicts: List<AppVerdict>, name: String = "App signatures"): CheckResult {
        val bad = verdicts.filter { it.kind.bad }
        val quarantined = verdicts.filter { it.kind == AppVerdictKind.QUARANTINED }
        // A bad verdict outranks quarantine. Quarantine gives warn only when nothing is bad. An
        // empty list passes with "проверено пакетов: 0".
        return when {
            bad.isNotEmpty() -> CheckResult.fail(
                name,
                bad.joinToString("; ") { "${it.id}: ${it.kind.title}" + if (it.detail.isBlank()) "" else " (${it.detail})" },
                RepairHint.PACKAGES,
            )
            quarantined.isNotEmpty() -> CheckResult.warn(
                name,
                "в карантине: ${quarantined.joinToString { it.id }}",
            )
            else -> {
                val ok = verdicts.count { it.kind == AppVerdictKind.OK }
                val bundled = verdicts.count { it.kind == AppVerdictKind.BUNDLED }
                CheckResult.pass(
                    name,
                    "проверено пакетов: $ok" + if (bundled > 0) ", встроенных в сборке: $bundled" else "",
                )
            }
        }
    }

    /**
     * Used only after the package has been read, so manifest fields are filled in. Earlier returns
     * carry just id and kind.
     */
    private fun verdict(p: InstalledPackage, pkg: LappPackage, kind: AppVerdictKind, detail: String = "") =
        AppVerdict(
            id = p.id,
            kind = kind,
            detail = detail,
            name = pkg.manifest.name,
            version = pkg.manifest.version,
            publisherFingerprint = pkg.publisherFingerprint,
            trusted = pkg.trusted,
            securityVersion = pkg.manifest.securityVersion,
            builtIn = p.builtin,
        )
}
