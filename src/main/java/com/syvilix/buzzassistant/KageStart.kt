package com.syvilix.buzzassistant

import com.syvilix.buzzassistant.nostr.Keys

/**
 * KAGE's getting-in steps — joining with an invite link (which mints a
 * pairing key), signing an account in, deciding whether the link sitting on
 * the clipboard is worth a "paste?" nudge, naming yourself, and forgetting a
 * workspace.
 */
class KageStart(
    private val api: KageApi,
    private val storeKey: (host: String, pair: ByteArray) -> Unit,
    private val companies: () -> List<Company>,
    private val saveCompanies: (List<Company>) -> Unit,
    private val forgetKey: (host: String) -> Unit = {},
    /** Newline-separated invite codes already joined, so the pasted-link nudge doesn't keep asking about one. */
    private val loadUsed: () -> String? = { null },
    private val saveUsed: (String) -> Unit = {}
) {
    /** What a join hands back: the invite, the remembered company, and the new pairing key. */
    class Joined(val invite: KageInvite, val company: Company, internal val priv: ByteArray)

    /** Company name for a relay host. */
    private fun companyOf(host: String) = KageLogin.companyOf(host)

    /**
     * Joins with invite `link`: parses it, redeems it (minting a local pairing key),
     * persists that key, and remembers the company. Throws [KageApi.Problem] with a
     * friendly sentence on an unusable link.
     */
    fun join(link: String): Joined {
        val invite = KageInvite.parse(link) ?: throw KageApi.Problem(
            KageInvite.problem(link) ?: zhEn("请贴上邀请链接", "Please paste the invite link")
        )
        val priv = Keys.generatePrivate()
        api.join(invite, Keys(priv))
        // Note the code as spent so the clipboard nudge stays quiet about it.
        runCatching {
            // Dropping the code before appending moves a re-joined code to the newest end, so the
            // list holds no duplicates; takeLast then trims the oldest first, keeping at most 50
            // codes.
            val list = used().minus(invite.code).plus(invite.code).takeLast(MAX_USED)
            saveUsed(list.joinToString("\n"))
        }.onFailure { ErrorLog.write("KAGE used invite", it) }
        storeKey(invite.host, priv)
        /**
         * Unlike in signIn, priv stays unwiped here, because the Joined result still needs it for
         * setAccount and setName.
         */
        return Joined(
            invite,
            remember(invite.host, invite.tls, Keys(priv).pubkeyHex, mainChannel(invite.relayHttp, Keys(priv))),
            priv
        )
    }

    /** Returns a pasted invite link worth offering, or null if removed, not an invite, or already joined. */
    fun clipboardLink(text: String, removed: Boolean): String? {
        if (removed) return null
        val invite = KageInvite.parse(text) ?: return null
        // Codes already spent are not offered again. Codes pruned from the 50-entry list can be
        // offered once more.
        if (invite.code in used()) return null
        // The link is returned trimmed, with the untrimmed text used only to parse it.
        return text.trim()
    }

    /** Saves the account `name@company` with `password` for the company just joined. */
    fun setAccount(joined: Joined, name: String, password: String): KageLogin.Account {
        val account = KageLogin.parse(name.trim() + "@" + companyOf(joined.invite.host))
            ?: throw KageApi.Problem(
                KageLogin.problem(name.trim() + "@" + companyOf(joined.invite.host))
                    ?: zhEn("帐号不对", "Wrong account")
            )
        api.saveAccount(joined.invite.relayHttp, account, password, joined.priv)
        return account
    }

    /**
     * The returning path — type `name@company` and the password. Returns the
     * remembered company, key stored. Throws [KageApi.Problem] on a bad account.
     */
    fun signIn(typed: String, password: String): Company {
        val account = KageLogin.parse(typed)
            ?: throw KageApi.Problem(KageLogin.problem(typed) ?: zhEn("帐号不对", "Wrong account"))
        val priv = api.signIn(account, password)
        val me = Keys(priv).pubkeyHex
        val channel = mainChannel((if (account.tls) "https://" else "http://") + account.host, Keys(priv))
        // The key bytes are zeroed even when storeKey throws. So the public key and the channel
        // are worked out beforehand, while priv still holds the key.
        try {
            storeKey(account.host, priv)
        } finally {
            // Wipe the key bytes once they're stored.
            priv.fill(0)
        }
        return remember(account.host, account.tls, me, channel)
    }

    /** Publish the chosen name (or a default built from the pubkey if blank) for this seat. */
    fun setName(joined: Joined, name: String) {
        val keys = Keys(joined.priv)
        // A name that is blank after trimming falls back to defaultName, for example "Member 3fa9"
        // for a pubkey starting 3fa9. A longer name is cut to 40 characters.
        val chosen = name.trim().take(MAX_NAME).ifEmpty { defaultName(keys.pubkeyHex) }
        api.publishName(joined.invite.relayHttp, keys, chosen)
    }

    /** The company's main channel, or "" when there isn't one. Best-effort —
     *  a failure is logged and degrades to "no channel". */
    private fun mainChannel(relayHttp: String, keys: Keys): String =
        runCatching { api.mainChannel(relayHttp, keys) }
            .getOrElse { ErrorLog.write("KAGE main channel", it); "" }

    /**
     * Looks up the main channel of a company that doesn't know one yet; returns
     * the remembered company with it, or null when it's already known or none is found.
     */
    fun findChannel(company: Company, keys: Keys): Company? {
        if (company.channel.isNotEmpty()) return null
        // An empty result, whether no channel exists or the lookup failed, returns null without
        // touching the saved list.
        val channel = mainChannel(company.relayHttp, keys).ifEmpty { return null }
        return remember(company.relayHost, company.tls, keys.pubkeyHex, channel)
    }

    /** Rechecks whether the company's office is on; returns the updated company, or null when unchanged. */
    fun refreshOffice(company: Company, keys: Keys): Company? {
        val owners = api.members(company.relayHttp, keys).filter { it.role == "owner" }.map { it.pubkey }
        // The office counts as on only when officeAllowed passes and the relay answers exactly
        // true; a null or false answer reads as off.
        val now = Company.officeAllowed(owners, company.relayHost, keys.pubkeyHex) &&
            api.office(company.relayHttp, keys, owners) == true
        // A null result means nothing changed, so callers can skip a redraw. Only an actual change
        // is saved through keep.
        return if (now == company.office) null else company.copy(office = now).also(::keep)
    }

    /** Turns the company's office on or off and returns the updated company. */
    fun setOffice(company: Company, keys: Keys, on: Boolean): Company {
        api.setOffice(company.relayHttp, keys, on)
        return keep(company.copy(office = on))
    }

    /**
     * Forgets a company: drops its stored key, its cached office building and its
     * row. Keyed on the relay host; returns what's left.
     */
    fun forget(company: Company): List<Company> {
        // A failure to forget the key is logged and the rest still runs, so the company row is
        // removed anyway.
        runCatching { forgetKey(company.relayHost) }.onFailure { ErrorLog.write("KAGE forget key", it) }
        OfficeBuildingPack.forget(company.relayHost)
        val list = companies().filter { it.relayHost != company.relayHost }
        saveCompanies(list)
        return list
    }

    /** Replaces this company's row and returns the updated row. */
    private fun keep(c: Company): Company {
        val list = companies()
        saveCompanies(list.filter { it.relayHost != c.relayHost } + c)
        return c
    }

    private fun remember(host: String, tls: Boolean, me: String, channel: String): Company {
        val list = companies()
        // Re-joining/ signing in refreshes `me` but keeps the name, and the channel unless a new one was found.
        val existing = list.find { it.relayHost == host }
        // A blank channel from this lookup leaves the one already remembered in place, and the
        // display name is always kept. Only owner, tls and a non-empty channel change.
        val c = if (existing != null) existing.copy(channel = channel.ifEmpty { existing.channel }, owner = me, tls = tls)
            else Company(name = companyOf(host), relayHost = host, channel = channel, owner = me, office = false, tls = tls)
        // Rows are keyed on relay host: the old row is dropped and the new one appended, so each
        // host keeps a single row, which moves to the end of the list.
        saveCompanies(list.filter { it.relayHost != host } + c)
        return c
    }

    /** Invite codes already spent, oldest first. */
    private fun used(): List<String> =
        (loadUsed() ?: "").lines().filter { it.isNotBlank() }

    companion object {
        /** Most spent invite codes kept. */
        const val MAX_USED = 50
        /** Longest member name kept. */
        const val MAX_NAME = 40

        /** Fallback name so every seat stays addressable: "成员 " + the first four hex of the pubkey. */
        fun defaultName(pubkeyHex: String) = zhEn("成员", "Member") + " " + pubkeyHex.take(4)

        /** Message for having been removed from `company`. */
        fun removedText(company: String): String = zhEn(
            "你已被移出「$company」。要再加入，请老板重新发邀请链接。",
            "You've been removed from “$company”. To join again, ask the owner for a new invite link.",
        )
    }
}
