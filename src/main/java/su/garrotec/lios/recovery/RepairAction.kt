package su.garrotec.lios.recovery

/** Шаг плана ремонта. [title] показывается пользователю и в строке отчёта. */
sealed class RepairAction {
    abstract val title: String

    /** Убрать пакет приложения в карантин. */
    data class QuarantinePackage(val appId: String, val reason: String) : RepairAction() {
        override val title: String get() = "карантин пакета $appId ($reason)"
    }

    /** Вернуть встроенную версию: копия на диске уходит в карантин. */
    data class RestoreBuiltin(val appId: String) : RepairAction() {
        override val title: String get() = "вернуть встроенную версию $appId"
    }

    /** Убрать в карантин файл данных; [path] — от корня LiOS, через `/`. */
    data class QuarantineFile(val path: String) : RepairAction() {
        override val title: String get() = "карантин файла $path"
    }
}
