package com.syvilix.buzzassistant

import com.syvilix.buzzassistant.nostr.Event
import com.syvilix.buzzassistant.nostr.Keys
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * The company's agent hosts, as their `kage-host` status events tell of them, read through the
 * KAGE HTTP API; and a member's role, changed there.
 */
class KageHostApi(private val api: KageApi) {

    /** Which host runs the company's agents, among the [members]; blocking calls run on IO. */
    suspend fun find(relayHttp: String, keys: Keys, members: List<KageApi.Member>): HostLookup =
        withContext(Dispatchers.IO) { lookup(resolve(relayHttp, keys), members, System.currentTimeMillis() / 1000) }

    /**
     * Sets [pubkey]'s role in the company (a put-user with the role on the `p` tag, no channel);
     * the server decides who may. Throws [KageApi.Problem].
     */
    fun changeRole(relayHttp: String, keys: Keys, pubkey: String, role: String) {
        // The role rides on the `p` tag and the content stays empty; the server reads the tag and
        // decides whether this key may change roles.
        val ev = Event.sign(keys, KageApi.PUT_USER, listOf(listOf("p", pubkey, role)), "")
        // The lambda turns known server errors into readable text. Returning null keeps the
        // general message passed in just before it.
        api.publish(relayHttp, keys, ev, zhEn("角色没改成，请稍后再试", "Role wasn't changed, please try again later")) { status, err ->
            when {
                err.contains("relay owner") -> zhEn("老板的角色不能改", "The owner's role can't be changed")
                err.contains("member not found") -> zhEn("这个人已经不在公司了", "This person is no longer in the company")
                // This check comes after the owner and member checks, so a 403 carrying either of
                // those errors keeps its own message.
                err.contains("must be") || status == 403 -> zhEn("只有老板可以改角色", "Only the owner can change roles")
                else -> null
            }
        }
    }

    /** Every host's newest status, the one written for us first when it is as new. */
    private fun resolve(relayHttp: String, keys: Keys): List<HostStatus> {
        // Kind 30078 with both `d` values: the status every host shares, and the one written for
        // this key.
        val filter = JSONObject().put("kinds", JSONArray().put(30078))
            .put("#d", JSONArray().put("kage-host").put("kage-host:" + keys.pubkeyHex))
        // The sort must come before distinctBy, because distinctBy keeps the first status per
        // pubkey and the order decides which one survives.
        return api.query(relayHttp, keys, filter)
            .sortedWith(KageHostApiResolveCreatedAt<Unit>())
            .mapNotNull { HostStatus.parseMine(it, keys) ?: HostStatus.parse(it) }
            .distinctBy { it.pubkey }
    }

    companion object {
        /** Online now first, then the newest status, the most agents, and the pubkey to settle ties. */
        fun byLikeliest(now: Long): Comparator<HostStatus> =
            KageHostApiByLikeliestPubkey<Unit>(KageHostApiByLikeliestAgents<Unit>(KageHostApiByLikeliestUpdated<Unit>(KageHostApiByLikeliestOnline<Unit>(now))))

        /**
         * Hosts that are members form the roster and the likeliest of them is the host. A host
         * that is not a member is a candidate while it is online (it can be added) and counts as
         * removed once it is not.
         */
        fun lookup(statuses: List<HostStatus>, members: List<KageApi.Member>, now: Long): HostLookup {
            // A set, since every status is tested against it twice below.
            val ids = members.map { it.pubkey }.toSet()
            val roster = statuses.filter { it.pubkey in ids }.sortedWith(KageHostApiRosterPubkey<Unit>())
            // Non-members split on online at [now]: the online ones go to candidates, the rest to
            // removed.
            val (candidates, removed) = statuses.filter { it.pubkey !in ids }.partition { it.online(now) }
            // The roster is ordered by pubkey so the list stays stable, while host is picked from
            // it by likeliness. Host is null when no member runs one.
            return HostLookup(
                host = roster.minWithOrNull(byLikeliest(now)),
                candidates = candidates.sortedWith(KageHostApiLookupUpdated<Unit>()),
                hosts = roster,
                removed = removed.sortedWith(KageHostApiRemovedHostsUpdated<Unit>()),
            )
        }
    }
}
