package com.syvilix.buzzassistant

import com.syvilix.buzzassistant.nostr.Event
import com.syvilix.buzzassistant.nostr.Keys
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Keeps members' `topics` perms in step with the company's topics and channels.
 */
object KageTopicPerms {

    /**
     * Which perms values are out of date for [me] and would be re-sealed with fresh `topics`.
     *
     * Only the owner gets any, and only for members. Without [inChannel], only members whose
     * current perms already list `topics` are refreshed. With it, every member gets a topic
     * layout cut down to the channels they are in or are given.
     */
    fun stale(
        me: String,
        roles: Map<String, String>,
        events: List<Event>,
        topics: List<ChannelTopic>,
        inChannel: Map<String, Set<String>>? = null,
    ): List<KagePerms> {
        if (roles[me] != "owner") return emptyList()
        val perms = KagePerms.latest(events, KagePerms.trusted(roles))
        val employees = roles.filterValues { it == "member" }.keys
        if (inChannel == null) {
            return perms.values
                .filter { !it.topics.isNullOrEmpty() && it.member in employees }
                .mapNotNull { current ->
                    val fresh = KagePerms.withTopics(current, topics)
                    // An unchanged result is dropped so identical perms are not published again.
                    if (fresh == current) null else fresh
                }
        }
        return employees.mapNotNull { m ->
            val current = perms[m] ?: KagePerms.default_(m)
            val given = KagePerms.withTopics(current, topics)
            val layout = layoutFor(m, given, topics, inChannel)
            // An empty layout is stored as null, which keeps it equal to default perms that carry
            // no topics.
            val fresh = given.copy(layout = layout.takeIf { it.isNotEmpty() })
            if (fresh == current) null else fresh
        }
    }

    /**
     * The topics cut down to the channels [member] is in or their perms give them; topics left
     * with no channels are dropped.
     */
    fun layoutFor(
        member: String,
        p: KagePerms,
        topics: List<ChannelTopic>,
        inChannel: Map<String, Set<String>>,
    ): List<ChannelTopic> {
        // Channels come from both current membership and the perms grant, so a granted channel the
        // member has not joined still shows.
        val theirs = inChannel.filterValues { member in it }.keys + (p.channels ?: emptySet())
        return topics
            .map { topic -> topic.copy(channels = topic.channels.filter { it in theirs }) }
            .filter { it.channels.isNotEmpty() }
    }

    /**
     * Re-seal every stale topic assignment, then apply only the add operations from
     * [KagePerms.channelOps] for each member whose re-sealed perms list topics.
     */
    suspend fun sync(relay: RelayClient, api: KageApi, relayHttp: String, keys: Keys) {
        // Only the owner seals perms; anyone else returns before any network call.
        if (relay.kageRoles.value[keys.pubkeyHex] != "owner") return
        // Channel membership from the server, or the relay's cached view if that fails.
        val chans = runCatching {
            withContext(Dispatchers.IO) { api.companyChannels(relayHttp, keys) }
        }.getOrNull()
        // A failed or thrown server call falls back to the relay's cached membership instead of
        // aborting the sync.
        val inChannel = chans?.associate { it.id to it.members } ?: relay.channelMembers.value
        val stale = stale(keys.pubkeyHex, relay.kageRoles.value, relay.permEvents.value, relay.topics.value, inChannel)

        for (fresh in stale) {
            val sent = relay.publishPerms(fresh)
            // A perms value that fails to publish gets no channel changes, so channels never run
            // ahead of the sealed perms.
            if (!sent.first) continue
            // Members whose re-sealed perms list no topics get no channel changes at all.
            if (fresh.topics.isNullOrEmpty()) continue
            val ops = KagePerms.channelOps(fresh.member, fresh.channels, inChannel.keys, null, inChannel)
                .filter { it.second }
            val missed = withContext(Dispatchers.IO) {
                api.applyChannelOps(relayHttp, keys, fresh.member, ops)
            }
            if (missed.isNotEmpty()) {
                ErrorLog.write(
                    "KAGE topic perms: ${fresh.member.take(8)} not put in ${missed.keys.joinToString { it.take(8) }}",
                )
            }
        }
    }
}
