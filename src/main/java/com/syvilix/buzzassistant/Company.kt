/*
 * Describes a company as a relay host, channel and owner, builds its socket and HTTP addresses,
 * and converts it to and from JSON. The companion holds the current company and decides who counts
 * as an office owner: a fixed key set, test owners, and, in local test mode with a plain-allowed
 * relay, the current company's owner. Loading from JSON re-checks the saved office flag against
 * these rules, so a stored true can come back false.
 */
package com.syvilix.buzzassistant

import org.json.JSONArray
import org.json.JSONObject

data class Company(
    val name: String,
    val relayHost: String,
    val channel: String,
    val owner: String,
    val office: Boolean,
    val tls: Boolean = true,
) {
    /**
     * Plain schemes need both tls off and KageLogin.plainAllowed accepting the host; otherwise tls
     * false still gives wss and https.
     */
    private val plain get() = !tls && KageLogin.plainAllowed(relayHost)
    val relayWs get() = (if (plain) "ws://" else "wss://") + relayHost
    val relayHttp get() = (if (plain) "http://" else "https://") + relayHost

    fun toJson(): JSONObject = JSONObject()
        .put("name", name)
        .put("relay", relayHost)
        .put("channel", channel)
        .put("owner", owner)
        .put("office", office)
        .put("tls", tls)

    companion object {
        val LUCAS_AI = Company(
            name = "Lucas助理",
            relayHost = "",
            channel = "",
            owner = "bb85aaa02fef762b41b1db4f657e2fd3a3be5def3684a80563c337536136af7e",
            office = true,
        )

        // localTestOwner reads this, so reassigning it changes the results of isOfficeOwner and
        // officeOwnerKeys.
        @Volatile
        var current: Company = LUCAS_AI

        @Volatile
        internal var localTestOffice: Boolean = true

        private val OFFICE_OWNERS = setOf(
            LUCAS_AI.owner,
            "f17fadb210de5daaca55f245aaacc241a42f02cef32383025c2109ffbdbae17d",
        )

        @Volatile
        internal var testOfficeOwners: Set<String> = emptySet()

        // && binds tighter than ||, so either a fixed office key appears among owners and me is an
        // office owner, or local test mode holds, the relay is non-null and plain-allowed, and me
        // is one of the owners.
        fun officeAllowed(owners: Collection<String>, relayHost: String?, me: String): Boolean =
            owners.any { it in OFFICE_OWNERS } && isOfficeOwner(me) ||
                localTestOffice && relayHost != null && KageLogin.plainAllowed(relayHost) &&
                me in owners

        // A missing flag reads as false, so it is never kept.
        private fun officeKept(saved: Boolean, relayHost: String, me: String): Boolean =
            saved && (isOfficeOwner(me) || localTestOffice && KageLogin.plainAllowed(relayHost))

        // Any fixed office key expands to the whole fixed set. For example, the second fixed key
        // yields both keys.
        fun ownerKeys(owner: String): Set<String> =
            if (owner in OFFICE_OWNERS) OFFICE_OWNERS else setOf(owner)

        fun isOfficeOwner(pubkey: String): Boolean =
            pubkey in OFFICE_OWNERS || pubkey in testOfficeOwners ||
                pubkey == localTestOwner()

        fun officeOwnerKeys(): Set<String> =
            OFFICE_OWNERS + testOfficeOwners + listOfNotNull(localTestOwner())

        private fun localTestOwner(): String? =
            current.takeIf {
                localTestOffice && it.owner.isNotEmpty() &&
                    KageLogin.plainAllowed(it.relayHost)
            }?.owner

        fun fromJson(o: JSONObject): Company {
            val relay = o.getString("relay")
            val owner = o.getString("owner")
            return Company(
                name = o.getString("name"),
                relayHost = relay,
                channel = o.getString("channel"),
                owner = owner,
                office = officeKept(o.optBoolean("office", false), relay, owner),
                tls = o.optBoolean("tls", true),
            )
        }

        fun listToJson(list: List<Company>): String = JSONArray(list.map { it.toJson() }).toString()

        // Null input gives an empty list. Any failure, such as one entry missing a required field,
        // logs the error and discards the whole list. A replaced entry keeps the position of the
        // first one with that relay.
        fun listFromJson(json: String?): List<Company> {
            if (json == null) return emptyList()
            return try {
                val a = JSONArray(json)
                // A later entry with the same relay replaces an earlier one
                (0 until a.length()).map { fromJson(a.getJSONObject(it)) }
                    .associateBy { it.relayHost }.values.toList()
            } catch (t: Throwable) {
                ErrorLog.write("company list unreadable", t)
                emptyList()
            }
        }
    }
}
