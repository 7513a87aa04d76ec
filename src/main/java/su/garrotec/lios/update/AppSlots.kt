package su.garrotec.lios.update

/** Правила пробы обновления приложения. */
object AppSlots {
    /** Сколько длится проба. */
    const val TRIAL_MS = 7 * 24 * 60 * 60 * 1000L

    /**
     * Приложение упало во время пробы: проба старше недели снимается; обновление, поднявшее
     * версию безопасности, остаётся (откат вернул бы уязвимость); иначе — откат.
     */
    fun onCrash(trial: AppTrial, now: Long = System.currentTimeMillis()): TrialVerdict = when {
        now - trial.startedAt > TRIAL_MS -> TrialVerdict.EXPIRED
        trial.toSecurity > trial.fromSecurity -> TrialVerdict.KEEP_SECURITY
        else -> TrialVerdict.ROLLBACK
    }

    /** Уведомление пользователю. */
    fun message(trial: AppTrial, name: String, verdict: TrialVerdict): String = when (verdict) {
        TrialVerdict.ROLLBACK -> "Обновление «$name» ${trial.toVersion} падало — возвращена ${trial.fromVersion}"
        TrialVerdict.KEEP_SECURITY ->
            "Обновление «$name» ${trial.toVersion} падало, но оставлено: в нём исправления безопасности"
        TrialVerdict.EXPIRED -> "Проба обновления «$name» ${trial.toVersion} окончена"
    }
}
