/*
 * Keeps bot tool grants, seen passport fingerprints and per-media titles as line-based text files
 * under the user's home directory. LinkBotGrant builds and parses the grant keys. describe records
 * a media's title and fingerprint and revokes that media's grants when its fingerprint changes.
 * Each method reads the files again, and a failed read or write is swallowed, which leaves an
 * empty result or an unchanged file.
 */
package su.garrotec.desktop

import java.io.File
import su.garrotec.link.LinkBotGrant

internal object BotToolGrants {
    private val file = File(System.getProperty("user.home"), ".garrotec/bot-tools.txt")
    private const val LIMIT = 100

    /**
     * Lines that LinkBotGrant does not recognise as grants are dropped, and a missing or
     * unreadable file yields no grants.
     */
    fun load(): Set<String> = runCatching {
        file.readLines()
            .map(String::trim)
            .filter { item -> LinkBotGrant.media(setOf(item)).isNotEmpty() }
            .toSet()
    }.getOrDefault(emptySet())

    fun allow(media: String, fingerprint: String, action: String): Set<String> {
        // An invalid key leaves the file untouched and returns the current grants.
        val key = LinkBotGrant.key(media, fingerprint, action) ?: return load()
        val next = load() + key
        write(file, next.toList())
        return next
    }

    fun revoke(media: String): Set<String> {
        val next = load().filterNot { key -> key.startsWith("$media:") }.toSet()
        write(file, next.toList())
        return next
    }

    fun media(grants: Set<String>): Set<String> = LinkBotGrant.media(grants)

    fun actions(grants: Set<String>, media: String, fingerprint: String): Set<String> =
        LinkBotGrant.actions(grants, media, fingerprint)

    fun passportSeen(fingerprint: String): Boolean = fingerprint.isNotBlank() && read(seen).contains(fingerprint)

    fun rememberPassport(fingerprint: String) {
        if (fingerprint.isBlank()) return
        // Removing and then re-adding moves a repeated fingerprint to the end, so the 100 most
        // recent are kept.
        write(seen, (read(seen) - fingerprint + fingerprint).takeLast(LIMIT))
    }

    fun describe(media: String, title: String, fingerprint: String) {
        if (LinkBotGrant.key(media, fingerprint, "clipboard") == null) return
        val previous = known(media).second
        if (previous.isNotBlank() && previous != fingerprint) revoke(media)
        // The pipe is the record separator, so it is blanked out of titles, which are also cut to
        // 40 characters.
        val label = title.replace('|', ' ').take(40)
        val next = read(titles)
            .filterNot { it.startsWith("$media|") } +
            "$media|$label|$fingerprint"
        write(titles, next.takeLast(LIMIT))
    }

    fun known(media: String): Pair<String, String> {
        val item = read(titles).firstOrNull { it.startsWith("$media|") } ?: return "" to ""
        val parts = item.split('|')
        // Returns title paired with fingerprint, or two empty strings for an unknown media.
        return parts.getOrElse(1) { "" } to parts.getOrElse(2) { "" }
    }

    private val seen = File(System.getProperty("user.home"), ".garrotec/bot-app-seen.txt")
    private val titles = File(System.getProperty("user.home"), ".garrotec/bot-app-titles.txt")

    private fun read(target: File): List<String> = runCatching {
        target.readLines()
            .map(String::trim)
            .filter(String::isNotBlank)
    }.getOrDefault(emptyList())

    private fun write(target: File, values: List<String>) {
        runCatching {
            target.parentFile?.mkdirs()
            target.writeText(values.joinToString("\n"))
        }
    }
}
