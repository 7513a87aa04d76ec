package su.garrotec.lios

/** An app id belongs to the publisher who installed it first. */
object PublisherGuard {
    /** null when [fingerprint] may install [appId]; else why not. */
    fun conflict(appId: String, owner: String?, fingerprint: String): String? =
        if (owner.isNullOrBlank() || owner == fingerprint) null
        else "Приложение $appId уже установлено от другого издателя ($owner), а этот пакет подписан $fingerprint"
}
