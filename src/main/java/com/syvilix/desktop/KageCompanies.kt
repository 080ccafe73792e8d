package com.syvilix.desktop

import com.syvilix.buzzassistant.Company
import java.io.File

/**
 * The list of joined Companies and the active one, kept in prefs, plus the
 * per-Company on-disk vault under [dataDir]/kage.
 */
object KageCompanies {
    const val LIST = "kage_companies"
    const val CURRENT = "kage_current"
    const val REMOVED_FROM = "kage_removed_from"
    const val USED_INVITES = "kage_used_invites"

    fun list(prefs: Prefs): List<Company> = Company.listFromJson(prefs.string(LIST))

    /** Pick the active company: the remembered current one if still present,
     *  else the first, else none. Sets `Company.current` to the chosen one. */
    fun open(prefs: Prefs): Vault {
        val companies = list(prefs)
        // The saved host is matched against the list, so a removed company falls back to the first
        // one instead of a dangling pick.
        val current = companies.find { it.relayHost == prefs.string(CURRENT) }
            ?: companies.firstOrNull()
        // With no companies, Company.current is left as it was and a fixed "none" vault is used.
        if (current == null) return vault("none")
        Company.current = current
        return vault(current.relayHost)
    }

    /** The per-Company vault for a relay host: a directory keyed by the lowercased
     *  host, with every character outside [a-z0-9.] replaced by '_'. */
    fun vault(host: String): Vault {
        // Example: "Relay.Example:443" becomes "relay.example_443", so hosts differing only by
        // case share one vault.
        val key = host.lowercase().replace(Regex("[^a-z0-9.]"), "_")
        return Vault(File(dataDir, "kage/$key"))
    }

    /** Wipe the per-conversation state: clears every pref in [CHAT_PREFS] and
     *  deletes every [CHAT_FILES] entry under [dir]. */
    fun wipeChats(prefs: Prefs, dir: File = dataDir) {
        CHAT_PREFS.forEach { prefs.put(it, null) }
        // Directories are removed recursively and plain files deleted; missing entries are skipped
        // without error.
        CHAT_FILES.forEach { name -> File(dir, name).let { if (it.isDirectory) it.deleteRecursively() else it.delete() } }
    }

    val CHAT_PREFS = listOf(
        "seen", "seen_at", "archived", "catch_up_from", "channel_order",
        "channel_hidden", "channel_notify", "dm_hidden", "muted", "pins",
        "mention_opened", "notified_ids", "notified_up_to", "thread_count_from",
        "thread_seen",
    )
    val CHAT_FILES = listOf("pasted", "shots", "video_frames", "voice", "tmp", "downloads.properties")
}
