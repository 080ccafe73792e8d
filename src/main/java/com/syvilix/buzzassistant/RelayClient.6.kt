package com.syvilix.buzzassistant

import com.syvilix.buzzassistant.nostr.Event
import com.syvilix.buzzassistant.nostr.Keys
import com.syvilix.buzzassistant.nostr.Nip19
import com.syvilix.buzzassistant.nostr.Nip44
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import org.json.JSONObject

class RelayClient(private val store: SettingsStore) {
    /**
     * Ask the bridge for window tasks. The ask is noted locally, then
     * published encrypted to ourselves; returns whether the publish went out.
     */
    suspend fun askWinTask(
        action: String,
        name: String,
        host: String = "",
    ): Boolean {
        val at = System.currentTimeMillis() / 1000
        val content = WinTasks.askContent(at, action, name, host)
        // A null from Ask.of ends the ask before anything is noted or published, so a content
        // Ask.of rejects leaves no local trace.
        val ask = WinTasks.Ask.of(content) ?: return false
        noteWinTaskAsk(ask)
        val evt = Event.sign(
            keys, 30078, listOf(listOf("d", "owner-ai-win-tasks-ask")),
            Nip44.encrypt(content, keys.conversationKey(keys.pubkeyHex)),
        )
        // publish returns a pair whose first value tells whether the event went out; the second
        // value is dropped here.
        return publish(evt).first
    }

    /**
     * Ask the bridge to act on the PC. The ask is noted locally, then
     * published under [d], encrypted to ourselves; returns whether the
     * publish went out.
     */
    suspend fun askPc(
        d: String,
        arg: String = "",
    ): Boolean {
        // The ask's time rides ahead of the optional argument.
        val at = System.currentTimeMillis() / 1000
        notePcAsk(d, at, arg)
        val content = if (arg.isEmpty()) "$at" else "$at $arg"
        val evt = Event.sign(
            keys, 30078, listOf(listOf("d", d)),
            Nip44.encrypt(content, keys.conversationKey(keys.pubkeyHex)),
        )
        return publish(evt).first
    }
    val keys: Keys = run {
        val nsec = store.nsec
        // A fresh key pair is stored as its nsec on first run, so every later run signs and
        // encrypts under the same identity.
        if (nsec.isNotEmpty()) Nip19.keysFromNsec(nsec) else Keys().also { store.nsec = it.nsecBech32() }
    }

    private val _waitingIgnored = MutableStateFlow(loadWaitingIgnored())
    val waitingIgnored: StateFlow<Map<String, Long>> = _waitingIgnored
    private var ignoredPublish: kotlinx.coroutines.Job? = null

    // The mention read state, keyed by mention with its seen time.
    // Bootstrapped from the old opened set when no seen map is stored, with
    // the seen file as the last fallback.
    private val _mentionSeen = MutableStateFlow(run {
        // The non-null default makes the !! hold whenever the preference is absent.
        val set = store.prefs.getStringSet(Prefs.PREF_MENTIONS_OPENED, emptySet())!!
        val raw = store.prefs.getString(Prefs.PREF_MENTIONS_SEEN, null)
            ?.let { runCatching { JSONObject(it) }.getOrNull() }
        (if (raw != null) ReadState.seenMap(raw)
         else ReadState.seenMap(JSONObject().apply {
             set.forEach { put(it, ReadState.FALLBACK) }
         }))
            .takeIf { it.isNotEmpty() }
            ?: runCatching {
                // A missing keysFile preference makes the !! throw inside runCatching, which falls
                // back to an empty map like any unreadable file.
                ReadState.seenMap(JSONObject(File(store.prefs.getString("keysFile", null)!!,
                    "mentionsSeen.json").readText()))
            }.getOrDefault(emptyMap())
    })
    val mentionSeen: StateFlow<Map<String, Long>> = _mentionSeen
    // Derived from seen so every old write path keeps the two in agreement.
    private val _mentionOpened = MutableStateFlow(_mentionSeen.value.keys)
    // Opened keys kept alongside the seen map's keys in the opened set.
    private var mentionOpenedOld: Set<String> = emptySet()
    val mentionOpened: StateFlow<Set<String>> = _mentionOpened

    private var mentionPublish: kotlinx.coroutines.Job? = null

    private val _synced = MutableStateFlow<SyncedSettings?>(null)
    val synced: StateFlow<SyncedSettings?> = _synced

    // Returns true when the merge brought in mentions not seen before.
    private fun mergeMentionSeen(more: Map<String, Long>): Boolean = synchronized(_mentionSeen) {
        val before = _mentionSeen.value
        val now = ReadState.mergeSeen(before, more, System.currentTimeMillis() / 1000)
        _mentionSeen.value = now
        // Opened is the seen keys plus the old opened set, so old entries stay opened even when
        // absent from seen.
        _mentionOpened.value = now.keys + mentionOpenedOld
        // True only when the merge added keys; refreshed times alone publish nothing.
        !before.keys.containsAll(now.keys)
    }

    fun addMentionOpened(seen: Map<String, Long>) {
        if (!mergeMentionSeen(seen)) return
        // Cancelling the pending job restarts the two-second wait, so only the last open in a
        // burst publishes.
        mentionPublish?.cancel()
        mentionPublish = scope.launch {
            delay(2000) // one event for a run of opens
            // Wait for the stored read state before publishing the merged set.
            awaitReads()
            val ck = keys.conversationKey(keys.pubkeyHex)
            // ReadState chunks the seen map, so every publish replaces
            // exactly its own part.
            for ((d, json) in ReadState.seenParts(_mentionSeen.value)) {
                val evt = Event.sign(
                    keys, 30078, listOf(listOf("d", d)),
                    Nip44.encrypt(json, ck),
                )
                publish(evt)
            }
        }
    }

    // Keeps at most the 600 latest entries; returns true when [more] brought
    // in keys not ignored before.
    private fun mergeIgnored(more: Map<String, Long>): Boolean = synchronized(_waitingIgnored) {
        val before = _waitingIgnored.value
        val all = before + more
        _waitingIgnored.value = if (all.size <= 600) {
            all
        } else {
            // Once over the cap, the oldest values are dropped: 601 entries keep the 600 with the
            // highest times.
            all.entries.sortedByDescending { it.value }.take(600).associate { it.key to it.value }
        }
        // This compares against the keys of [more], not the trimmed result, so a new key that
        // falls outside the 600 kept still counts as new and triggers a publish.
        !before.keys.containsAll(more.keys)
    }

    fun ignoreWaiting(items: Map<String, Long>) {
        // Nothing is published when no item is new, since the stored event would be unchanged.
        if (items.isEmpty() || !mergeIgnored(items)) return
        ignoredPublish?.cancel()
        ignoredPublish = scope.launch {
            delay(1000)
            awaitReads()
            val content = Nip44.encrypt(
                ReadState.seenJson(_waitingIgnored.value),
                keys.conversationKey(keys.pubkeyHex),
            )
            val evt = Event.sign(
                keys, 30078, listOf(listOf("d", "kage-waiting-ignored")), content,
            )
            val (ok, why) = publish(evt)
            if (!ok) ErrorLog.write("waiting ignored not shared: $why")
        }
    }

    // Keeps the newer settings locally, then publishes the given ones.
    fun publishSettings(s: SyncedSettings) {
        synchronized(_synced) {
            // Only a strictly newer time replaces the local settings, yet the given settings are
            // published even when older.
            if ((_synced.value?.at ?: 0L) < s.at) {
                _synced.value = s
            }
        }
        scope.launch {
            val evt = Event.sign(
                keys, 30078, listOf(listOf("d", "owner-ai-settings")),
                Nip44.encrypt(s.toJson(), keys.conversationKey(keys.pubkeyHex)),
            )
            publish(evt)
        }
    }

    /**
     * SupervisorJob keeps one failed publish from cancelling the scope and every later launch.
     */
    private val scope = CoroutineScope(Dispatchers.IO + kotlinx.coroutines.SupervisorJob())
}
