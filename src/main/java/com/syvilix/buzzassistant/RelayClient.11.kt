package com.syvilix.buzzassistant

import com.syvilix.buzzassistant.nostr.Event
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.withTimeoutOrNull
import okhttp3.WebSocket
import org.json.JSONObject

class RelayClient {

    private var ws: WebSocket? = null
    private var searchSub = 0

    /** In-flight search subs: (collected events, answered signal). */
    private val searches = ConcurrentHashMap<String, Pair<MutableList<Event>, CompletableDeferred<Unit>>>()
    private val refused = ConcurrentHashMap.newKeySet<String>()
    private val bigSearches: MutableSet<String> = ConcurrentHashMap.newKeySet<String>()

    /** Pages back through search results, keeping the events that pass [keep], until a page
     *  brings nothing new. Null when there is no socket, the wait times out or the sub is refused. */
    private suspend fun allPages(
        filter: () -> JSONObject, from: Long, keep: (Event) -> Boolean
    ): List<Event>? {
        val seen = HashSet<String>()
        val kept = ArrayList<Event>()
        var until: Long? = null
        while (true) {
            val socket = ws ?: return null
            val sub = "srch${searchSub++}"
            val acc = mutableListOf<Event>()
            val done = CompletableDeferred<Unit>()
            searches[sub] = acc to done
            val f = filter().put("since", from).put("limit", PAGE)
            until?.let { f.put("until", it) }
            bigSearches.add(sub)
            req(socket, sub, f.toString())
            // Waits up to 30 seconds for the relay to finish this page.
            val answered = withTimeoutOrNull(30_000) { done.await() } != null
            // Unregistered before reading results so late messages for this sub are no longer
            // collected.
            searches.remove(sub)
            bigSearches.remove(sub)
            if (!answered || refused.remove(sub)) return null
            // Copied under the list's lock, since events may still be appended to it from the
            // socket side.
            val page = synchronized(acc) { acc.toList() }
            // A relay can send the same event on adjacent pages when timestamps tie at the
            // boundary, so paging stops only when nothing unseen arrives.
            val fresh = page.filter { seen.add(it.id) }
            if (fresh.isEmpty()) break
            kept += fresh.filter(keep)
            // Next page asks for events at or before the oldest seen; ids already seen are
            // dropped, so a page of only repeats ends the loop.
            until = page.minOf { it.createdAt }
        }
        return kept
    }

    companion object {
        /** Page size asked of relays. */
        private const val PAGE = 1000
    }
}
