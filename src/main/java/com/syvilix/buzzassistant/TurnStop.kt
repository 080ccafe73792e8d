package com.syvilix.buzzassistant

import com.syvilix.buzzassistant.nostr.Event
import com.syvilix.buzzassistant.nostr.Keys
import com.syvilix.buzzassistant.nostr.Nip44
import org.json.JSONArray
import org.json.JSONObject

// Relay filters and the control frame behind the turn-stop button.
object TurnStop {
    // How far back channel reactions are fetched, in seconds.
    const val REACTIONS_WINDOW = 3600L

    // Our own kind-5 deletes from the last day.
    fun myDeletesFilter(me: String, nowSec: Long): JSONObject = JSONObject()
        .put("kinds", JSONArray().put(5))
        .put("authors", JSONArray().put(me))
        .put("since", nowSec - 86400)
        .put("limit", 500)

    // Deletes by the agents over the last two days; with a channel, also every delete
    // in that channel and its recent reactions, joined as comma-separated filters.
    fun deletesFilters(agents: List<String>, channel: String, nowSec: Long): String {
        // Both author filters look back 172800 seconds, two days, while myDeletesFilter looks back
        // only one; the author filter carries no limit.
        val byAuthor = JSONObject()
            .put("kinds", JSONArray().put(5))
            .put("authors", JSONArray(agents))
            .put("since", nowSec - 172800)
        // An empty channel yields one filter object; otherwise three objects are joined with
        // commas, not wrapped in a JSON array.
        if (channel.isEmpty()) return byAuthor.toString()
        val inChannel = JSONObject()
            .put("kinds", JSONArray().put(5))
            .put("#h", JSONArray().put(channel))
            .put("since", nowSec - 172800)
            .put("limit", 500)
        // Reactions use the one-hour REACTIONS_WINDOW, so with nowSec 10000 the since value is
        // 6400.
        val reactions = JSONObject()
            .put("kinds", JSONArray().put(7))
            .put("#h", JSONArray().put(channel))
            .put("since", nowSec - REACTIONS_WINDOW)
            .put("limit", 200)
        return "$byAuthor,$inChannel,$reactions"
    }

    // Kind-24200 frames addressed to us from the last minute.
    fun liveFilter(me: String, nowSec: Long): JSONObject = JSONObject()
        .put("kinds", JSONArray().put(LiveState.KIND))
        .put("#p", JSONArray().put(me))
        .put("since", nowSec - 60)

    // Encrypted control frame asking the agent to cancel the turn for requestId in chat.
    fun cancelFrame(keys: Keys, agent: String, chat: String, requestId: String): Event {
        // The body is plain JSON until encrypted below; only the p, agent and frame tags stay
        // readable.
        val body = JSONObject()
            .put("type", "cancel_turn")
            .put("channelId", chat)
            .put("requestId", requestId)
            .toString()
        // The payload is encrypted with the conversation key between our keys and the agent, so
        // only that agent can read requestId.
        return Event.sign(
            keys, LiveState.KIND,
            listOf(listOf("p", agent), listOf("agent", agent), listOf("frame", "control")),
            Nip44.encrypt(body, keys.conversationKey(agent))
        )
    }
}
