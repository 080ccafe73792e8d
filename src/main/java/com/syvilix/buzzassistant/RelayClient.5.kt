package com.syvilix.buzzassistant

import com.syvilix.buzzassistant.nostr.Event
import com.syvilix.buzzassistant.nostr.Keys
import com.syvilix.buzzassistant.nostr.Nip44
import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

class RelayClient(private val keys: Keys) {

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    private val _messages = MutableStateFlow<List<Event>>(emptyList())

    /** DM threads: key → events of that thread. */
    private val _dmMessages = MutableStateFlow<Map<String, List<Event>>>(emptyMap())

    /** Drops our own events whose ids are in [ids] from the messages and all DM threads. */
    private fun dropDeleted(ids: Set<String>) {
        synchronized(_messages) {
            // Only events whose id matches and which we authored are removed; a matching id from
            // another pubkey stays.
            _messages.value.filter { it.id in ids && it.pubkey == keys.pubkeyHex }
                .takeIf { it.isNotEmpty() }
                ?.let { gone -> _messages.value = _messages.value - gone.toSet() }
        }
        synchronized(_dmMessages) {
            val next = _dmMessages.value.mapValues { (_, l) ->
                l.filterNot { it.id in ids && it.pubkey == keys.pubkeyHex }
            }
            // Writing only on a real change avoids emitting an equal map to collectors.
            if (next != _dmMessages.value) _dmMessages.value = next
        }
    }

    /** Gedächtnis pro PC, verschlüsselt als Kind 30078 publiziert. */
    private val _pcMemories = MutableStateFlow<Map<String, PcMemory>>(emptyMap())
    val pcMemories: StateFlow<Map<String, PcMemory>> = _pcMemories

    /** d → (Zeitpunkt, Rückfrage); nur eine neuere ersetzt die alte. */
    private val _pcAsks = MutableStateFlow<Map<String, Pair<Long, String>>>(emptyMap())
    val pcAsks: StateFlow<Map<String, Pair<Long, String>>> = _pcAsks

    private fun notePcAsk(d: String, at: Long, arg: String) = synchronized(_pcAsks) {
        // A missing entry counts as 0, so the first ask with a positive time is taken; an equal or
        // older time is ignored.
        if ((_pcAsks.value[d]?.first ?: 0L) < at)
            _pcAsks.value = _pcAsks.value + (d to (at to arg))
    }

    /** d → neuester gesehener Zeitpunkt; Änderungen werden publiziert. */
    private val _threadSeen = MutableStateFlow<Map<String, Long>>(emptyMap())
    val threadSeen: StateFlow<Map<String, Long>> = _threadSeen
    private var threadSeenPublish: Job? = null

    /** Set once the initial reads are in; [awaitReads] waits on it. */
    @Volatile
    private var readsLoaded = false

    /** Waits up to 20 s for [readsLoaded]. */
    internal suspend fun awaitReads() {
        val until = System.currentTimeMillis() + 20_000L
        // Polls every 250 ms and returns after 20 s even if reads never load, so callers must cope
        // with incomplete state.
        while (!readsLoaded && System.currentTimeMillis() < until) delay(250)
    }

    /** Max→max MERGE; republish only on real growth. */
    fun addThreadSeen(more: Map<String, Long>) {
        synchronized(_threadSeen) {
            val next = _threadSeen.value.toMutableMap()
            var changed = false
            for ((d, at) in more) {
                if ((next[d] ?: 0L) < at) { next[d] = at; changed = true }
            }
            if (!changed) return
            // Values only grow per key (e.g. 100 then 90 keeps 100), so merging the same map twice
            // changes nothing and returns before publishing.
            _threadSeen.value = Threads.capSeen(next, 400)
        }
        // Only the latest publish is kept running: a burst of merges cancels the pending publish
        // and sends just the newest map.
        threadSeenPublish?.cancel()
        threadSeenPublish = scope.launch { addThreadSeenPublish() }
    }

    /** Raw board as received or published. */
    private val _taskBoard = MutableStateFlow<TaskBoard?>(null)

    /** The board as shown: the latest [_taskBoard] with [cancelledRows] applied. */
    private val _boardShown = MutableStateFlow<TaskBoard?>(null)
    val taskBoard: StateFlow<TaskBoard?> = _boardShown

    /** Cancelled rows applied to every shown board. */
    private var cancelledRows: Map<String, Long> = emptyMap()
    fun setCancelledRows(m: Map<String, Long>) = synchronized(_taskBoard) {
        cancelledRows = m
        // Applying to the raw board, not the shown one, keeps cancellations from stacking; with no
        // board yet the shown board stays null.
        _boardShown.value = _taskBoard.value?.withCancelled(m)
    }

    private fun takeBoard(b: TaskBoard, sameTimeToo: Boolean) {
        synchronized(_taskBoard) {
            val cur = _taskBoard.value
            val curAt = cur?.at ?: 0L
            // Replaces only with a strictly newer board; with sameTimeToo an equal timestamp also
            // wins, so a local publish overrides a received board of the same second.
            if (curAt >= b.at && !(sameTimeToo && curAt == b.at)) return
            _taskBoard.value = b
            // The shown board is rebuilt from the raw one so cancelled rows are reapplied to every
            // newer board instead of being lost.
            _boardShown.value = b.withCancelled(cancelledRows)
        }
    }

    /** Keeps [b] locally and publishes it. */
    fun publishTaskBoard(b: TaskBoard) {
        takeBoard(b, true)
        scope.launch { publish(TaskBoard.event(keys, b)) }
    }

    /** Gedächtnis für EINEN PC einspielen und verschlüsselt ins Relay publishen. */
    fun publishPcMemory(m: PcMemory) {
        // The local map is updated before the async publish, so the UI sees the memory even if
        // sending fails.
        synchronized(_pcMemories) { _pcMemories.value = PcMemory.keep(_pcMemories.value, m, true) }
        scope.launch {
            publish(
                Event.sign(
                    keys, 30078,
                    listOf(listOf("d", PcMemory.tagOf(m.host))),
                    Nip44.encrypt(m.toJson(), keys.conversationKey(keys.pubkeyHex)),
                )
            )
        }
    }

    // ── Win tasks (kind 30078, like PcMemory), one slot per host group. ──

    /** Neueste Aufgabenliste der Hauptgruppe. */
    private val _winTasks = MutableStateFlow<WinTasks?>(null)
    val winTasks: StateFlow<WinTasks?> = _winTasks

    /** Neueste Aufgabenliste der KAGE-Gruppe. */
    private val _kageWinTasks = MutableStateFlow<WinTasks?>(null)
    val kageWinTasks: StateFlow<WinTasks?> = _kageWinTasks

    /** Neueste Rückfrage; nur eine neuere ersetzt sie. */
    private val _winTaskAsk = MutableStateFlow<WinTasks.Ask?>(null)
    val winTaskAsk: StateFlow<WinTasks.Ask?> = _winTaskAsk
    private fun noteWinTaskAsk(a: WinTasks.Ask) = synchronized(_winTaskAsk) {
        if ((_winTaskAsk.value?.at ?: 0L) < a.at) _winTaskAsk.value = a
    }

    /** The state flow for [group]. */
    fun winTasksOf(group: Pcs.Group): StateFlow<WinTasks?> =
        if (group == Pcs.Group.KAGE) _kageWinTasks else _winTasks

    /** Neuester gewinnt pro Gruppe. */
    private fun keepWinTasks(t: WinTasks, sameTimeToo: Boolean) {
        // The slot is chosen by the host's group, so a KAGE host never overwrites the main group's
        // list.
        val flow = if (Pcs.ofHost(t.host) == Pcs.Group.KAGE) _kageWinTasks else _winTasks
        synchronized(flow) {
            val cur = flow.value?.at ?: 0L
            if (cur >= t.at && !(sameTimeToo && cur == t.at)) return
            flow.value = t
        }
    }

    /** Publiziert jeden Teil ([WinTasks.parts]) verschlüsselt unter eigenem d-Tag. */
    fun publishWinTasks(t: WinTasks) {
        keepWinTasks(t, true)
        scope.launch {
            try {
                // Encrypted to our own pubkey, so only these keys can read the stored lists.
                val conv = keys.conversationKey(keys.pubkeyHex)
                // Each part gets its own d tag numbered from 1, so parts replace one another per
                // index rather than overwriting a single event.
                t.parts().forEachIndexed { idx, part ->
                    publish(
                        Event.sign(
                            keys, 30078,
                            listOf(listOf("d", WinTasks.partTag(idx + 1, t.host))),
                            Nip44.encrypt(part, conv),
                        )
                    )
                }
            } catch (e: CancellationException) {
                // Cancellation is rethrown so the coroutine still stops; other failures are only
                // logged and the local list stays as kept.
                throw e
            } catch (e: Exception) {
                ErrorLog.write("电脑排程 not sent (${t.tasks.size} tasks)", e)
            }
        }
    }

}
