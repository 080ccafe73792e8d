package com.syvilix.buzzassistant

import com.syvilix.buzzassistant.nostr.Event
import com.syvilix.buzzassistant.nostr.Keys
import com.syvilix.buzzassistant.nostr.Nip44
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.mapNotNull
import okhttp3.WebSocket

class RelayClient(private val keys: Keys) {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    private val _live = MutableStateFlow(LiveState())

    /** 收到的 live 帧数和最后一次收到的时间（秒） */
    private val _liveHeard = MutableStateFlow(0 to 0L)

    /** requestId → control_result 的 status */
    private val _controlResults = MutableStateFlow<Map<String, String>>(emptyMap())

    private val deletedTurns = DeletedTurns()

    /** 聊天 → 因删消息而被停掉的那一轮 */
    private val _stoppedNotes = MutableStateFlow<Map<String, StoppedNote>>(emptyMap())
    val stoppedNotes: StateFlow<Map<String, StoppedNote>> = _stoppedNotes.asStateFlow()

    /** 叫智能体停掉这个聊天里正在做的一轮，返回给用户看的结果。 */
    suspend fun stopTurn(agent: String, chat: String): String {
        val id = cancelTurn(agent, chat)
            ?: return zhEn("没发出去（没连上伺服器）", "Not sent (not connected to the server)")
        // 等对应 requestId 的 control_result 回来
        val answer = withTimeoutOrNull(12_000) { _controlResults.mapNotNull { it[id] }.first() }
        return when (answer) {
            "sent" -> zhEn("已经叫 TA 停下来了", "Told them to stop")
            "no_active_turn" -> zhEn("现在没有在做这个聊天的事（可能刚做完）", "They aren't working on anything in this chat right now (they may have just finished)")
            "ambiguous_target" -> zhEn("在这个频道同时做好几件，没办法只停一件；请在频道里直接说要停哪一件", "They're doing several things in this channel and can't stop just one; tell them in the channel which one to stop")
            null -> zhEn("没有回应（跑助理的电脑可能没开，或 App 没收到回覆）", "No response (the PC running the assistants may be off, or the app missed the reply)")
            else -> zhEn("回覆：", "Reply: ") + answer
        }
    }

    private fun onLive(ev: Event) {
        // Control frames are skipped before decrypting, so they never count as heard live frames
        // and never reach the control_result handling.
        if (ev.tag("frame")?.getOrNull(1) == "control") return
        val plain = try {
            Nip44.decrypt(ev.content, keys.conversationKey(ev.pubkey))
        } catch (e: Exception) {
            // A frame that fails to decrypt is dropped whole: it is not counted in _liveHeard and
            // changes no state.
            return
        }
        _liveHeard.value = (_liveHeard.value.first + 1) to System.currentTimeMillis() / 1000
        if (plain.contains("\"control_result")) {
            LiveState.events(plain).filter { it.optString("kind") == "control_result" }.forEach { e ->
                val p = e.optJSONObject("payload") ?: return@forEach
                val id = p.optString("requestId")
                if (id.isBlank()) return@forEach
                // A later result with the same requestId replaces the earlier status; entries are
                // never removed here, so the map grows with each request.
                _controlResults.value = _controlResults.value + (id to p.optString("status"))
            }
        }
        // Only turn and session/update frames can change LiveState; any other decrypted frame has
        // already been counted and checked for control_result above, so it stops here.
        if (!plain.contains("\"turn_") && !plain.contains("session/update")) return
        val now = System.currentTimeMillis() / 1000
        // The read-apply-write on _live runs under one lock, so two frames handled at once cannot
        // both start from the same old state and lose one's events.
        synchronized(_live) {
            var s = _live.value
            LiveState.events(plain).forEach { s = LiveState.apply(s, ev.pubkey, it, now) }
            // The flow is only written when the folded state differs, so collectors do not wake
            // for frames that change nothing.
            if (s != _live.value) _live.value = s
        }
        stopDeletedTurns(now)
    }

    fun canDelete(ev: Event): Boolean = ev.pubkey == keys.pubkeyHex

    suspend fun deleteMessage(ev: Event): Pair<Boolean, String> {
        if (!canDelete(ev)) return false to zhEn("只能删除自己发的消息", "You can only delete your own messages")
        val h = ev.tag("h")?.getOrNull(1)?.let { listOf(listOf("h", it)) } ?: emptyList()
        val del = Event.sign(keys, 5, listOf(listOf("e", ev.id), listOf("k", ev.kind.toString())) + h, "")
        val sent = publish(del)
        if (!sent.first) return sent
        // Local dropping and stop tracking happen only after the deletion event was published; a
        // failed publish returns early and leaves everything untouched.
        dropDeleted(setOf(ev.id))
        synchronized(deletedTurns) {
            deletedTurns.add(ev.id, del.createdAt)
        }
        stopDeletedTurns(System.currentTimeMillis() / 1000)
        return sent
    }

    fun dismissStoppedNote(chat: String) {
        synchronized(_stoppedNotes) {
            _stoppedNotes.value = _stoppedNotes.value - chat
        }
    }

    /** 对被删消息触发的、还在跑的轮次发取消帧 */
    private fun stopDeletedTurns(now: Long) {
        // The turns to stop and their remaining counts are read under one lock, so a concurrent
        // add or notSent cannot split the two.
        val stop = synchronized(deletedTurns) {
            deletedTurns.toStop(_live.value.turns, now).map { it to deletedTurns.stillThere(it) }
        }
        stop.forEach { (t, left) ->
            val chat = t.chat ?: return@forEach
            // A note is shown only when stillThere is above zero; the cancel frame is sent either
            // way.
            if (left > 0) {
                synchronized(_stoppedNotes) {
                    _stoppedNotes.value = _stoppedNotes.value + (chat to StoppedNote(t.agent, left, now))
                }
            }
            scope.launch {
                val sent = publish(TurnStop.cancelFrame(keys, t.agent, chat, UUID.randomUUID().toString()))
                // Only failures that notSent classifies as not sent are reported back, so that
                // turn can be stopped again later.
                if (!sent.first && Failure.notSent(sent.second)) {
                    synchronized(deletedTurns) {
                        deletedTurns.notSent(t.turnId, System.currentTimeMillis() / 1000)
                    }
                }
            }
        }
    }

    private fun watchMyDeletes(socket: WebSocket) {
        req(socket, "mydels", TurnStop.myDeletesFilter(keys.pubkeyHex, System.currentTimeMillis() / 1000))
    }
}
