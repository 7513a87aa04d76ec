package su.garrotec.lios

/** Apps LiOS takes off at start. No app is retired yet. */
object RetiredApps {
    val IDS: List<String> = emptyList()

    /** true: uninstall [appId] with its data; [bytes] is its package, if one is on disk. */
    fun retire(appId: String, bytes: ByteArray?): Boolean = appId in IDS
}
