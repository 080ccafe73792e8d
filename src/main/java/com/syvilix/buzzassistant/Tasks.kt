package com.syvilix.buzzassistant

import com.syvilix.buzzassistant.nostr.Event

private const val IDLE_CLOSE_SECS = 1800L // 超过 30 分钟无消息：不再归入当前任务

/** 一个任务：发起它的指令 [request]、归入它的全部消息、实际参与者和当前状态。 */
data class Task(val request: Event, val msgs: List<Event>, val participants: List<String>, val state: TaskState)

/** 任务状态：未读、已读未答、已答到用户、还在进行。 */
enum class TaskState { WAITING, READ, ANSWERED, WORKING }

/** 主页 = "任务"。任务 = 从用户自己发起的指令起，到下一条新指示 /
 *  长时间无消息为止的全部消息（用户的补充指令与所有回复都属于同一任务）。 */
fun buildTasks(all: List<Event>, phonePubkey: String, seen: (String) -> Boolean = { false }): List<Task> {
    val sorted = all.sortedBy { it.createdAt }
    val roster: (Event) -> Boolean = { e ->
        e.pubkey == Config.LUCAS || e.pubkey == phonePubkey || e.content.startsWith("📱 Robin 从")
    }
    // 用户自己发起的指令（新任务）
    val requests = sorted.filter { isLucasRequest(it, phonePubkey) }
    if (requests.isEmpty()) return emptyList()

    // 先归属每条事件所属的任务，再按任务收集消息。note/reaction 用 e-tag 回到被回复的消息归属。
    // 无 e-tag 时记到当前最新任务名下，但距该任务上一条消息超过 30 分钟后不再归入
    val owner = HashMap<String, Int>()
    val groups = MutableList(requests.size) { mutableListOf<Event>() }
    var current = -1   // requests 按时间升序：最新任务 = 最大下标
    var lastInCurrent = 0L
    for (e in sorted) {
        val reqIdx = requests.indexOfFirst { it.id == e.id }
        if (reqIdx >= 0) current = reqIdx
        val root = threadRoot(e)
        // An event with no e-tag that arrives more than 1800 seconds after the current task's last
        // message closes that task. A request event itself is exempt, because it sets current
        // first.
        if (reqIdx < 0 && root == null && current >= 0 && e.createdAt - lastInCurrent > IDLE_CLOSE_SECS) {
            current = -1   // 陈年旧问题：不归新任务（起新任务的那条指令自身不受影响）
        }
        // A reply whose e-tag target was never assigned falls back to the current task. Targets
        // appearing later in time are not yet in owner, because events are processed in ascending
        // order.
        val idx = root?.let { owner[it] } ?: current
        // Only messages landing in the current task refresh the idle clock. Replies routed to
        // older tasks do not keep the current one open.
        if (idx == current) lastInCurrent = e.createdAt
        if (idx >= 0) {
            owner[e.id] = idx
            groups[idx] += e
        }
    }
    return requests.indices.map { i ->
        val msgs = groups[i]
        // drop(1) skips the request itself, since it sorts first in its group. Roster senders and
        // blank content never count as replies.
        val replies = msgs.drop(1).filter { !roster(it) && it.content.isNotBlank() }
        val participants = replies.map { it.pubkey }.distinct()  // 实际参与者 pubkey
        val last = replies.lastOrNull()
        // 尚无回复：已点开过 = READ，否则 WAITING；直接回复用户 = ANSWERED
        val state = when {
            last == null -> if (seen(requests[i].id)) TaskState.READ else TaskState.WAITING
            threadRoot(last) == null && addressedToLucas(last) -> TaskState.ANSWERED  // 直接回复用户 = 答到
            else -> TaskState.WORKING   // 其余回复：还在过程里
        }
        Task(requests[i], msgs, participants, state)
    }.asReversed()  // 最新任务在前
}

/** 回复是否在对用户本人答话：带用户的 p-tag，或无 p-tag。 */
private fun addressedToLucas(e: Event): Boolean {
    val p = e.tagValues("p")
    return p.isEmpty() || p.contains(Config.LUCAS)
}

/** note/reaction 归属的原消息 id（e-tag）：优先 root 标记，其次 reply 标记，否则取第一个。 */
fun threadRoot(e: Event): String? {
    val es = e.tags.filter { it.firstOrNull() == "e" && it.size > 1 }
    if (es.isEmpty()) return null
    val root = es.firstOrNull { it.getOrNull(3) == "root" }
        ?: es.firstOrNull { it.getOrNull(3) == "reply" }
        ?: es.first()
    return root[1]
}

/** [threadRoot] in the call form Unreplied uses; its own JVM name keeps it apart from the function above. */
@JvmName("threadRootOf")
fun Event.threadRoot(): String? = threadRoot(this)
