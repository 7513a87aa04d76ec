/*
 * Classifies one checked package; only MISSING, BROKEN, PUBLISHER_MISMATCH and ROLLBACK set bad,
 * so bundled or quarantined packages need no repair.
 */
package su.garrotec.lios.diagnostics

/** Вид вердикта по пакету; [bad] — пакет требует ремонта. */
enum class AppVerdictKind(val title: String, val bad: Boolean) {
    OK("в порядке", false),
    BUNDLED("встроен в сборку", false),
    MISSING("пакет пропал", true),
    QUARANTINED("в карантине", false),
    BROKEN("пакет повреждён", true),
    PUBLISHER_MISMATCH("сменился издатель", true),
    ROLLBACK("откат версии безопасности", true),
}
