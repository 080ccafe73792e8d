package com.syvilix.buzzassistant

import com.syvilix.buzzassistant.nostr.Event
import java.time.OffsetDateTime
import org.json.JSONArray
import org.json.JSONObject

/** Immutable snapshot of the live turns, keyed by (agent, turnId). turn_started opens a
 *  running turn; turn_completed / turn_ending / turn_error close it. A turn that gets
 *  none of these is closed once lastSeen ages past STALE_SECS. */
data class LiveState(val turns: List<LiveTurn> = emptyList()) {

    /** The open turn of this assistant that covers this event. */
    fun runningFor(agent: String, ev: Event): LiveTurn? =
        turns.firstOrNull { it.agent == agent && it.endedAt == null && covers(it, ev, open = true) }

    /** An ended turn of this assistant (still kept, see KEEP_SECS) that covers this event. */
    fun doneFor(agent: String, ev: Event): LiveTurn? =
        turns.firstOrNull { it.agent == agent && it.endedAt != null && covers(it, ev, open = false) }

    /** Any turn on this assistant at all. */
    fun watching(agent: String): Boolean = turns.any { it.agent == agent }

    private fun covers(t: LiveTurn, ev: Event, open: Boolean): Boolean {
        if (ev.id in t.ids) return true
        // Otherwise: same chat, same thread root, and created inside the turn's time
        // window (open-ended while the turn runs, 2s of slack before its start).
        if (t.chat == null || ev.tag("h")?.getOrNull(1) != t.chat) return false
        // Null and missing thread roots both become "", so a top-level event matches a turn that
        // has no threadRoot.
        val root = threadRoot(ev).orEmpty()
        if (root != t.threadRoot.orEmpty()) return false
        val end = t.endedAt ?: Long.MAX_VALUE
        // Both bounds are inclusive. An event stamped up to 2s before startedAt still counts, and
        // an open turn has no upper bound. For example, with startedAt=100 and endedAt=160,
        // createdAt 98..160 matches.
        if (ev.createdAt < t.startedAt - 2 || ev.createdAt > end) return false
        // For open=true this is always true; for open=false the turn must have an end, so an open
        // turn never counts as done.
        return open || t.endedAt != null
    }

    /** Newest line of what this assistant is doing while it runs: the progress of its
     *  newest open turn that has any, or null when none does. */
    fun progressOf(agent: String, nowSec: Long): String? =
        turns.filter { it.agent == agent && it.endedAt == null }
            .sortedByDescending { it.startedAt }
            .firstNotNullOfOrNull { it.progress(nowSec) }

    /** Staleness sweep: ended turns drop once KEEP_SECS have passed; an open turn silent
     *  for more than STALE_SECS is closed at its lastSeen. */
    fun pruned(nowSec: Long): LiveState = LiveState(turns.mapNotNull { t ->
        when {
            // The comparison is strict. A turn that ended at 1000 is still kept at now=22599 and
            // is dropped at now=22600.
            t.endedAt != null -> if (nowSec - t.endedAt < KEEP_SECS) t else null
            // The turn is closed at lastSeen, not nowSec, so its covering window ends at the last
            // sign of life. Later events in the chat then stay outside it.
            nowSec - t.lastSeen > STALE_SECS -> t.copy(endedAt = t.lastSeen)
            else -> t
        }
    })

    companion object {
        const val KIND = 24200
        const val STALE_SECS = 900L   // open turn with no sign of life this long counts as ended
        const val KEEP_SECS = 21_600L // how long an ended turn is kept (6h)

        /** A non-batch message is one event; a batch packs several under
         *  payload.events[] — flatten to single events so the per-event logic below has
         *  one shape. */
        fun events(plain: String): List<JSONObject> {
            // Input that is not a JSON object yields no events.
            val o = try { JSONObject(plain) } catch (e: Exception) { return emptyList() }
            if (o.optString("kind") != "batch") return listOf(o)
            val arr = o.optJSONObject("payload")?.optJSONArray("events") ?: return emptyList()
            // Array entries that are not objects are skipped.
            return (0 until arr.length()).mapNotNull { arr.optJSONObject(it) }
        }

        private fun secs(rfc: String?): Long? =
            rfc?.takeIf { it.isNotBlank() }?.let {
                // Parse failures yield null, and callers then fall back to another time.
                runCatching { OffsetDateTime.parse(it).toEpochSecond() }.getOrNull()
            }

        // This is a getter, so the map is rebuilt on every access and each caption uses whatever
        // zhEn returns at that moment.
        private val TOOL_KINDS: Map<String, String>
            get() = mapOf(
                "read" to zhEn("读取", "Read"), "edit" to zhEn("修改", "Edit"),
                "delete" to zhEn("删除", "Delete"), "move" to zhEn("移动", "Move"),
                "search" to zhEn("搜索", "Search"), "execute" to zhEn("执行", "Run"),
                "think" to zhEn("思考", "Think"), "fetch" to zhEn("上网查", "Look up online"),
                "switch_mode" to zhEn("切换模式", "Switch mode"),
            )
        private val TOOL_NAMES: Map<String, String>
            get() = mapOf(
                "bash" to zhEn("执行指令", "Run command"), "powershell" to zhEn("执行指令", "Run command"),
                "read" to zhEn("读取", "Read"),
                "edit" to zhEn("修改", "Edit"), "multiedit" to zhEn("修改", "Edit"),
                "write" to zhEn("写入", "Write"), "notebookedit" to zhEn("修改", "Edit"),
                "grep" to zhEn("搜索内容", "Search content"), "glob" to zhEn("找文件", "Find files"),
                "webfetch" to zhEn("上网查", "Look up online"), "websearch" to zhEn("上网搜索", "Search the web"),
                "task" to zhEn("交给子助理", "Hand to sub-assistant"), "agent" to zhEn("交给子助理", "Hand to sub-assistant"),
                "todowrite" to zhEn("更新待办", "Update to-dos"),
            )

        /** Turn a tool call update into a user-facing caption: "verb · file name",
         *  "verb · description" or "verb · title". The tool name comes from
         *  _meta.claudeCode.toolName (else toolName), with any "__" prefix dropped. */
        fun stepLabel(update: JSONObject): String? {
            val title = update.optString("title").takeIf { it.isNotBlank() }
                ?.replace(Regex("\\s+"), " ")?.trim()?.removeSurrounding("`")
            val input = update.optJSONObject("rawInput")
            val meta = update.optJSONObject("_meta")
            val realTool = meta?.optJSONObject("claudeCode")?.optString("toolName").takeIf { !it.isNullOrBlank() }
                ?: update.optString("toolName").takeIf { it.isNotBlank() }
            // Only the part after the last "__" is kept, so "mcp__srv__read" becomes "read" before
            // the lookup.
            val lower = realTool?.substringAfterLast("__")?.lowercase()
            val path = input?.optString("file_path").takeIf { !it.isNullOrBlank() }
                ?: input?.optString("notebook_path").takeIf { !it.isNullOrBlank() }
            // Any input with a command reads as running a command, even when the tool name is
            // unknown. The update's kind is only the last resort.
            val toolName = lower?.let { TOOL_NAMES[it] }
                ?: if (input?.has("command") == true) zhEn("执行指令", "Run command") else TOOL_KINDS[update.optString("kind")]
            // The base name is taken for both separators, so "C:\a\b.txt" and "/a/b.txt" both give
            // "b.txt". Details over 50 chars are cut to 50 plus an ellipsis.
            val detail = (path?.substringAfterLast('/')?.substringAfterLast('\\')
                ?: input?.optString("description")?.takeIf { it.isNotBlank() }
                ?: title?.takeIf { it.lowercase() != lower }
                ?: lower?.takeIf { toolName == null })?.let { if (it.length > 50) it.take(50) + "\u2026" else it }
            return when {
                toolName != null && detail != null -> "$toolName \u00b7 $detail"
                toolName != null -> toolName
                else -> detail
            }
        }

        /** Fold one acp_read session/update into its turn; null when it carries nothing
         *  the turn tracks. */
        private fun progressed(t: LiveTurn, e: JSONObject, at: Long): LiveTurn? {
            val params = e.optJSONObject("payload")
                ?.takeIf { it.optString("method") == "session/update" }
                ?.optJSONObject("params") ?: return null
            val u = params.optJSONObject("update") ?: return null
            return when (u.optString("sessionUpdate")) {
                "tool_call_update" -> stepLabel(u)
                    // Every update refreshes lastSeen; the step label only changes when
                    // the update carries a title.
                    ?.takeIf { u.has("title") }
                    ?.let { t.copy(lastSeen = at, step = it) } ?: t.copy(lastSeen = at)
                "tool_call" -> t.copy(lastSeen = at, step = stepLabel(u) ?: t.step, steps = t.steps + 1, stepAt = at)
                // Plan entries with content, as (content, status), replace the turn's plan.
                "plan" -> {
                    // A plan without an entries array is ignored entirely. An empty array clears
                    // the plan.
                    val arr = u.optJSONArray("entries") ?: return null
                    val items = (0 until arr.length()).mapNotNull { arr.optJSONObject(it) }
                        .mapNotNull { x -> x.optString("content").takeIf { it.isNotBlank() }?.let { it to x.optString("status") } }
                    t.copy(lastSeen = at, plan = items)
                }
                // Live reply text: chunks with the same messageId accumulate, a new
                // messageId starts over; only the last 300 chars are kept.
                "agent_message_chunk" -> {
                    val txt = u.optJSONObject("content")?.optString("text").orEmpty()
                    val mid = u.optString("messageId").takeIf { it.isNotBlank() }
                    // A chunk without a messageId never continues earlier text. It starts over,
                    // and the next chunk starts over too.
                    val base = if (mid != null && mid == t.saidId) t.said.orEmpty() else ""
                    t.copy(lastSeen = at, said = (base + txt).takeLast(300), saidId = mid)
                }
                else -> null
            }
        }

        /** Pure, deterministic transition; [nowSec] drives the staleness sweep. */
        fun apply(state: LiveState, agent: String, e: JSONObject, nowSec: Long): LiveState {
            val kind = e.optString("kind")
            // acp_read progress updates only its turn (by turnId, else the agent's newest
            // open turn) and never touches the lifecycle rules below.
            if (kind == "acp_read") {
                val at = secs(e.optString("timestamp")) ?: nowSec
                val turnId = e.optString("turnId").takeIf { it.isNotBlank() }
                // This is an exact (agent, turnId) match, even against an ended turn. Only when
                // nothing matches does it fall back to the newest open turn, or leave the state
                // unchanged if there is none.
                val target = state.turns.firstOrNull { it.agent == agent && it.turnId == turnId }
                    ?: state.turns
                        .filter { it.agent == agent && it.endedAt == null }
                        .maxByOrNull { it.startedAt }
                    ?: return state
                // Updates that carry nothing tracked also leave lastSeen untouched, so they cannot
                // keep a turn from going stale.
                val updated = progressed(target, e, at) ?: return state
                // Matching is by identity, so only the chosen instance is replaced even if an
                // equal turn exists elsewhere in the list.
                return LiveState(state.turns.map { if (it === target) updated else it })
            }
            // Lifecycle events without a turnId cannot be keyed and are ignored.
            val turnId = e.optString("turnId").takeIf { it.isNotBlank() } ?: return state
            val chat = e.optString("channelId").takeIf { it.isNotBlank() }
            // A missing or unparsable timestamp falls back to the caller's clock.
            val at = secs(e.optString("timestamp")) ?: nowSec
            // startedAt, when present, anchors the start of a newly created turn.
            val startedAt = secs(e.optString("startedAt"))
            val p = e.optJSONObject("payload") ?: JSONObject()
            val old = state.turns.firstOrNull { it.agent == agent && it.turnId == turnId }
            // Every turn with this key is removed, and the rebuilt one is appended at the end.
            // List order therefore reflects the last lifecycle event, not the start time.
            val rest = state.turns.filterNot { it.agent == agent && it.turnId == turnId }

            val turn = when (kind) {
                "turn_started" -> LiveTurn(
                    agent, turnId, chat,
                    threadRoot = p.optString("threadRootEventId").takeIf { it.isNotBlank() },
                    ids = ids(p.optJSONArray("triggeringEventIds")) + (old?.ids ?: emptySet()),
                    startedAt = startedAt ?: at, lastSeen = at
                )
                // refresh the liveness timer, or open the turn if it isn't known yet
                "turn_liveness" -> old?.copy(lastSeen = at) ?: LiveTurn(
                    agent, turnId, chat,
                    threadRoot = p.optString("threadRootEventId").takeIf { it.isNotBlank() },
                    ids = emptySet(), startedAt = startedAt ?: at, lastSeen = at
                )
                // All three close the turn; turn_error (or an earlier failure) marks it failed.
                "turn_completed", "turn_ending", "turn_error" -> (old ?: LiveTurn(
                    agent, turnId, chat, threadRoot = null, ids = emptySet(),
                    startedAt = startedAt ?: at, lastSeen = at
                )).copy(lastSeen = at, endedAt = at, failed = kind == "turn_error" || old?.failed == true)
                else -> return state
            }
            // Pruning runs only on lifecycle events. The acp_read path returns without a sweep.
            return LiveState(rest + turn).pruned(nowSec)
        }

        private fun ids(a: JSONArray?): Set<String> =
            if (a == null) emptySet() else (0 until a.length()).map { a.getString(it) }.toSet()
    }
}
