// Stand-in for the agent host: the PC that runs the company's AI assistants. It is no AI and runs no
// model. It signs in to the company relay as the host PC (an admin member) and as one or two assistants
// (on no member list, as the host runs them), and from what it receives does what the program reads from
// a real host: it reacts 👀 to a message addressed to an assistant (💬 while it works, both withdrawn when done), says it is
// typing in that chat while it works (kind 20002), sends that turn's live frames (kind 24200, NIP-44 to the sender:
// turn started, progress notes, turn ended), replies with a text worked out from the message, stops a
// turn on a cancel_turn control frame and answers control_result, and publishes the host's status
// (30078 kage-host) and a PC usage counted from its own turns (30078 kage-pc-usage, again on each
// kage-pc-usage-refresh), and each finished turn's metrics to the company owner (44200). With --pc-account
// it also signs in as that member's own account, as the program on a host PC does, and reports the PC's
// memory there (30078 lucas-ai-pc-memory@NAME) through the program's stop-watch, this JVM standing in for
// the PC: its heap is the memory, and a clean ask runs the garbage collection.
//
//   java -cp ... stubs.AgentHostKt --relay 127.0.0.1:7777 --keys DIR --invite LINK [--agents Echo,Tally]
//       [--name STAND-IN-PC] [--step-ms 1500] [--pc-account NAME@127.0.0.1:7777 --pc-password PASSWORD]
// LINK is an admin invite (HostServerKt ... --invite admin); the host mints the assistants' own invites
// with it. The keys stay in DIR, so later starts need no --invite.
package stubs

import com.syvilix.buzzassistant.KageApi
import com.syvilix.buzzassistant.KageInvite
import com.syvilix.buzzassistant.KageLogin
import com.syvilix.buzzassistant.Lang
import com.syvilix.buzzassistant.PcMemory
import com.syvilix.buzzassistant.PlanUsage
import com.syvilix.buzzassistant.nostr.Event
import com.syvilix.buzzassistant.nostr.Keys
import com.syvilix.buzzassistant.nostr.Nip19
import com.syvilix.buzzassistant.nostr.Nip44
import com.syvilix.buzzassistant.threadRoot
import com.syvilix.buzzassistant.zhEn
import com.syvilix.desktop.HostMemoryOps
import com.syvilix.desktop.MemoryStore
import com.syvilix.desktop.StopWatchState
import com.syvilix.desktop.StopWatcher
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.time.Instant
import java.util.UUID
import kotlin.math.ceil

fun main(args: Array<String>) {
    fun arg(name: String) = args.indexOf(name).takeIf { it >= 0 }?.let { args.getOrNull(it + 1) }
    KageLogin.testBuild = true      // the stand-in company host speaks plain http/ws on loopback
    Lang.en = Lang.englishFor(null)
    val host = AgentHost(
        relayHost = arg("--relay") ?: "127.0.0.1:7777",
        keysDir = File(arg("--keys") ?: "agenthost"),
        names = (arg("--agents") ?: "Echo,Tally").split(',').map { it.trim() }.filter { it.isNotEmpty() },
        hostName = arg("--name") ?: "STAND-IN-PC",
        stepMs = arg("--step-ms")?.toLong() ?: 1500,
    )
    host.start(arg("--invite"))
    arg("--pc-account")?.let { host.watchMemory(it, arg("--pc-password").orEmpty()) }
    println("Agent host ${host.hostName} (${host.host.pubkeyHex}) with " +
        host.agents.joinToString { (n, k) -> "$n ${k.pubkeyHex}" })
    Thread.currentThread().join()
}

class AgentHost(
    private val relayHost: String,
    private val keysDir: File,
    names: List<String>,
    val hostName: String,
    private val stepMs: Long = 1500,
) {
    /** One turn of one assistant; [end] stays null while it runs. */
    private class Turn(val id: String, val agent: String, val chat: String, val root: String?,
                       val reader: String, val start: Long) {
        @Volatile var end: Long? = null
        @Volatile var step = ""
        @Volatile var seen = start
        val marks = java.util.Collections.synchronizedList(ArrayList<String>())
        var job: Job? = null
    }

    private val http = OkHttpClient()
    private val api = KageApi(http)
    private val relayHttp = "http://$relayHost"
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    val host: Keys = key("host")
    val agents: List<Pair<String, Keys>> = names.map { it to key("agent-$it") }
    private val ours = (agents.map { it.second.pubkeyHex } + host.pubkeyHex).toSet()
    private val turns = ArrayList<Turn>()
    private val taken = HashSet<String>()
    /** NIP-29 group → members, from the 39002 lists the assistants are on (to know a DM with one of them). */
    private val groups = HashMap<String, Set<String>>()
    private var owner = host.pubkeyHex
    private var stampedAt = 0L
    private lateinit var hostLink: Link
    private var memoryWatch: StopWatcher? = null
    private val links = ArrayList<Link>()

    private fun key(name: String): Keys {
        val f = File(keysDir.apply { mkdirs() }, "$name.nsec")
        if (!f.exists()) f.writeText(Keys().nsecBech32())
        return Nip19.keysFromNsec(f.readText().trim())
    }

    private fun now() = System.currentTimeMillis() / 1000
    private fun iso(sec: Long) = Instant.ofEpochSecond(sec).toString()

    fun start(invite: String?) {
        join(invite)
        hostLink = Link(host, { mapOf("refresh" to JSONObject().put("kinds", JSONArray().put(30078))
            .put("#d", JSONArray().put(PlanUsage.REFRESH_D_TAG)).put("since", now())) }) { _, _ -> publishUsage() }
        hostLink.onReady = {
            hostLink.publish(Event.sign(host, 0, emptyList(), JSONObject().put("name", hostName).put("display_name", hostName).toString()))
            publishStatus()
            publishUsage()
        }
        links += hostLink
        for ((name, k) in agents) {
            val me = k.pubkeyHex
            val subs = {
                mapOf(
                    "msgs" to JSONObject().put("kinds", JSONArray().put(9)).put("since", now()),
                    "groups" to JSONObject().put("kinds", JSONArray().put(39002)).put("#p", JSONArray().put(me)),
                    "control" to JSONObject().put("kinds", JSONArray().put(24200)).put("#p", JSONArray().put(me)).put("since", now()),
                )
            }
            val link = Link(k, subs) { link, ev -> onEvent(k, link, ev) }
            // The 4-field auth tag is what marks a profile as an assistant and names its owner.
            link.onReady = {
                link.publish(Event.sign(k, 0, listOf(listOf("auth", owner, "", "")), JSONObject().put("name", name)
                    .put("display_name", name).put("about", zhEn("替身助理（不是 AI）", "Stand-in assistant (no AI)")).toString()))
            }
            links += link
        }
        links.forEach { it.open() }
        // A host counts as online for 15 minutes after its status, and usage goes stale after 15.
        scope.launch { while (true) { delay(300_000); publishStatus(); publishUsage() } }
    }

    fun stop() {
        memoryWatch?.stop()
        scope.cancel()
        links.forEach { it.close() }
    }

    /** The host joins with the admin invite, then invites its assistants itself; members skip this. */
    private fun join(invite: String?) {
        fun members(k: Keys) = runCatching { api.members(relayHttp, k) }.getOrNull()
        if (members(host) == null) {
            val inv = invite?.let(KageInvite::parse) ?: error("not a member yet: start with --invite <admin invite link>")
            api.join(inv, host)
        }
        for ((_, k) in agents) if (members(k) == null) api.join(KageInvite.parse(assistantInvite())!!, k)
        members(host)?.firstOrNull { it.role == "owner" }?.let { owner = it.pubkey }
    }

    /** An invite for one of this PC's assistants, which the company host keeps off its member list. */
    private fun assistantInvite(): String {
        val url = "$relayHttp/api/invites"
        val body = JSONObject().put("ttl_secs", 3600).put("max_uses", 1).put("role", "assistant").toString().toByteArray()
        val req = Request.Builder().url(url).header("Authorization", KageApi.nip98(host, url, "POST", body))
            .post(body.toRequestBody("application/json".toMediaType())).build()
        return http.newCall(req).execute().use { JSONObject(it.body!!.string()).getString("url") }
    }

    // ---- an assistant's side ----

    private fun onEvent(me: Keys, link: Link, ev: Event) {
        when (ev.kind) {
            39002 -> ev.tag("d")?.getOrNull(1)?.let { synchronized(groups) { groups[it] = ev.tagValues("p").toSet() } }
            9 -> if (addressed(me.pubkeyHex, ev)) take(me, link, ev)
            24200 -> if (ev.tag("frame")?.getOrNull(1) == "control") control(me, link, ev)
        }
    }

    /** Named in a p tag, or said with no one named in a DM of just the sender and this assistant. */
    private fun addressed(me: String, ev: Event): Boolean {
        if (ev.pubkey in ours) return false
        val ps = ev.tagValues("p")
        val ok = me in ps || ps.isEmpty() &&
            synchronized(groups) { groups[ev.tag("h")?.getOrNull(1)] } == setOf(me, ev.pubkey)
        return ok && synchronized(taken) { taken.add(me + ev.id) }
    }

    private fun take(me: Keys, link: Link, ev: Event) {
        val chat = ev.tag("h")?.getOrNull(1) ?: return
        val t = Turn(UUID.randomUUID().toString(), me.pubkeyHex, chat, threadRoot(ev), ev.pubkey, now())
        mark(me, link, t, ev, "👀")
        t.job = scope.launch(start = CoroutineStart.LAZY) { run(me, link, t, ev) }
        synchronized(turns) {
            turns.removeAll { (it.end ?: now()) < now() - 7 * 86400 }
            turns += t
        }
        t.job!!.start()
    }

    private suspend fun run(me: Keys, link: Link, t: Turn, ev: Event) {
        val reply = replyText(ev.content)
        // "Typing" in the turn's chat (kind 20002, its h tag) every few seconds while the turn runs.
        val typing = scope.launch { while (true) { link.publish(Event.sign(me, 20002, listOf(listOf("h", t.chat)), "")); delay(3_000) } }
        try {
            frame(me, link, t.reader, lifecycle("turn_started", t).put("startedAt", iso(t.start)).put("payload",
                JSONObject().put("threadRootEventId", t.root ?: "").put("triggeringEventIds", JSONArray().put(ev.id))))
            publishUsage()
            mark(me, link, t, ev, "💬")
            step(me, link, t, "read", zhEn("读消息", "Read the message"), ev.content.take(40))
            step(me, link, t, "think", zhEn("数一数", "Count"), zhEn("数词和字", "count the words and characters"))
            val mid = UUID.randomUUID().toString()
            for (piece in reply.chunked((reply.length + 2) / 3)) {
                delay(stepMs)
                frame(me, link, t.reader, acp(t, JSONObject().put("sessionUpdate", "agent_message_chunk").put("messageId", mid)
                    .put("content", JSONObject().put("type", "text").put("text", piece))))
            }
            val tags = listOf(listOf("h", t.chat)) + listOfNotNull(t.root?.let { listOf("e", it, "ws://$relayHost", "root") }) +
                listOf(listOf("p", t.reader))
            link.publish(Event.sign(me, 9, tags, reply))
            end(me, link, t, "turn_completed")
            metric(me, link, t, ev.content, reply)
        } catch (c: CancellationException) {
            withContext(NonCancellable) { end(me, link, t, "turn_ending") }
            throw c
        } finally {
            typing.cancel()
        }
    }

    private suspend fun step(me: Keys, link: Link, t: Turn, kind: String, title: String, what: String) {
        delay(stepMs)
        t.step = "$title · $what"
        t.seen = now()
        frame(me, link, t.reader, acp(t, JSONObject().put("sessionUpdate", "tool_call").put("toolCallId", UUID.randomUUID().toString())
            .put("title", title).put("kind", kind).put("rawInput", JSONObject().put("description", what))))
    }

    /** A 👀 (seen) or 💬 (working) mark on [ev]; the turn's end withdraws them, which the program reads as done. */
    private fun mark(me: Keys, link: Link, t: Turn, ev: Event, emoji: String) {
        val r = Event.sign(me, 7, listOf(listOf("e", ev.id), listOf("p", ev.pubkey), listOf("h", t.chat), listOf("k", "9")), emoji)
        t.marks += r.id
        link.publish(r)
    }

    private fun end(me: Keys, link: Link, t: Turn, kind: String) {
        t.end = now()
        link.publish(Event.sign(me, 5, t.marks.map { listOf("e", it) } + listOf(listOf("h", t.chat), listOf("k", "7")), ""))
        frame(me, link, t.reader, lifecycle(kind, t))
        publishUsage()
    }

    /**
     * The turn's metrics (kind 44200, NIP-44 to the company owner, who reads the cost): tokens
     * counted as one per four characters of what was read and written, priced at a stand-in rate
     * of $3 a thousand in and $15 a thousand out (the stand-in's turns are short, so the card shows cents).
     */
    private fun metric(me: Keys, link: Link, t: Turn, read: String, wrote: String) {
        val input = (read.length + 3) / 4L
        val output = (wrote.length + 3) / 4L
        val body = JSONObject().put("timestamp", iso(t.end ?: now())).put("channelId", t.chat).put("model", "stand-in")
            .put("turn", JSONObject().put("inputTokens", input).put("outputTokens", output).put("totalTokens", input + output)
                .put("costUsd", (input * 3.0 + output * 15.0) / 1_000))
        link.publish(Event.sign(me, 44200, listOf(listOf("p", owner)), Nip44.encrypt(body.toString(), me.conversationKey(owner))))
    }

    /** A cancel_turn stops this assistant's one running turn in that chat. */
    private fun control(me: Keys, link: Link, ev: Event) {
        val o = runCatching { JSONObject(Nip44.decrypt(ev.content, me.conversationKey(ev.pubkey))) }.getOrNull() ?: return
        if (o.optString("type") != "cancel_turn") return
        val running = synchronized(turns) { turns.filter { it.agent == me.pubkeyHex && it.chat == o.optString("channelId") && it.end == null } }
        val status = when (running.size) { 0 -> "no_active_turn"; 1 -> "sent"; else -> "ambiguous_target" }
        if (running.size == 1) running[0].job?.cancel()
        frame(me, link, ev.pubkey, JSONObject().put("kind", "control_result").put("timestamp", iso(now()))
            .put("payload", JSONObject().put("requestId", o.optString("requestId")).put("status", status)))
    }

    private fun lifecycle(kind: String, t: Turn) = JSONObject().put("kind", kind).put("turnId", t.id)
        .put("channelId", t.chat).put("timestamp", iso(now()))

    private fun acp(t: Turn, update: JSONObject) = JSONObject().put("kind", "acp_read").put("turnId", t.id)
        .put("timestamp", iso(now())).put("payload", JSONObject().put("method", "session/update")
            .put("params", JSONObject().put("update", update)))

    private fun frame(me: Keys, link: Link, to: String, body: JSONObject) =
        link.publish(Event.sign(me, 24200, listOf(listOf("p", to)), Nip44.encrypt(body.toString(), me.conversationKey(to))))

    /** What a stand-in can say about a message without understanding it. */
    private fun replyText(raw: String): String {
        val text = raw.trim().replace(Regex("^(@\\S+\\s+)+"), "")
        val words = text.split(Regex("\\s+")).count { it.isNotBlank() }
        val quote = text.replace('\n', ' ').let { if (it.length > 80) it.take(80) + "…" else it }
        return zhEn("（替身助理，不是 AI）收到：「$quote」，共 $words 个词、${text.length} 个字。",
            "(Stand-in assistant, no AI) Got it: “$quote” — $words words, ${text.length} characters.")
    }

    // ---- the host PC's side ----

    /** Replaceable events of one second replace each other by id, so each gets a later second than the last. */
    private fun stamp() = synchronized(this) { maxOf(now(), stampedAt + 1).also { stampedAt = it } }

    private fun publishStatus() {
        val list = JSONArray()
        for ((name, k) in agents) list.put(JSONObject().put("pubkey", k.pubkeyHex).put("name", name)
            .put("description", zhEn("替身助理（不是 AI）", "Stand-in assistant (no AI)")).put("model", "stand-in").put("running", true))
        val o = JSONObject().put("v", 1).put("updated", now()).put("hostName", hostName)
            .put("models", JSONArray().put(JSONObject().put("id", "stand-in").put("label", zhEn("替身（不是 AI）", "Stand-in (no AI)"))))
            .put("agents", list)
        hostLink.publish(Event.sign(host, 30078, listOf(listOf("d", "kage-host")), o.toString(), stamp()))
    }

    /**
     * The share of each usage window (five hours, seven days, counted from the epoch) that the
     * assistants spent in turns, and the turns running now.
     */
    private fun publishUsage() {
        val now = now()
        val all = synchronized(turns) { turns.toList() }
        fun window(len: Long): JSONObject {
            val from = now / len * len
            val busy = all.sumOf { (minOf(it.end ?: now, now) - maxOf(it.start, from)).coerceAtLeast(0) }
            return JSONObject().put("pct", ceil(busy * 100.0 / len).toInt().coerceAtMost(100)).put("resets_at", iso(from + len))
        }
        val running = JSONArray()
        all.filter { it.end == null }.forEach {
            running.put(JSONObject().put("agent", it.agent).put("what", PlanUsage.Background.TURN).put("since", it.start)
                .put("seen", it.seen).put("step", it.step))
        }
        val o = JSONObject().put("plan", "stand-in").put("five_hour", window(5 * 3600)).put("seven_day", window(7 * 86400))
            .put("updated_at", now).put("background", running)
        hostLink.publish(Event.sign(host, 30078, listOf(listOf("d", PlanUsage.D_TAG)), o.toString(), stamp()))
    }

    /**
     * Signs in as the account [typed] and runs the program's stop-watch for it, with this JVM for
     * the PC's memory: a reading is the heap in use out of the most it may take, a clean is a
     * garbage collection, and there are no leftover agent processes to close.
     */
    fun watchMemory(typed: String, password: String) {
        val priv = api.signIn(KageLogin.parse(typed) ?: error("not an account: $typed"), password)
        val dir = File(keysDir, "pc").apply { mkdirs() }
        val rt = Runtime.getRuntime()
        fun usedMb() = (rt.totalMemory() - rt.freeMemory()) shr 20
        val ops = HostMemoryOps(MemoryStore(File(dir, MemoryStore.NAME)),
            read = { clean -> PcMemory(now(), rt.maxMemory() shr 20, (rt.maxMemory() shr 20) - usedMb(), clean = clean) },
            clean = {
                val before = usedMb()
                System.gc()
                PcMemory.Clean(now(), (before - usedMb()).coerceAtLeast(0), trimmed = 0, standbyCleared = false)
            },
            standbyReady = { false },
            close = { 0 to 0L })
        memoryWatch = StopWatcher(Keys(priv), http, StopWatchState(dir), appOpen = { false }, relayUrl = "ws://$relayHost",
            memory = ops, pcName = hostName).also { it.start() }
    }

    // ---- one signed-in relay connection ----

    /**
     * A WebSocket signed in (NIP-42) as [keys], holding [subs] open and handing their events on.
     * The subscriptions are made at each sign-in, so live ones start from then and nothing said
     * before it is answered.
     */
    private inner class Link(
        private val keys: Keys,
        private val subs: () -> Map<String, JSONObject>,
        private val onEvent: (Link, Event) -> Unit,
    ) : WebSocketListener() {
        var onReady: () -> Unit = {}
        @Volatile private var ws: WebSocket? = null
        @Volatile private var ready = false
        @Volatile private var closed = false
        @Volatile private var authId: String? = null
        private val waiting = ArrayList<String>()

        fun open() {
            ws = http.newWebSocket(Request.Builder().url("ws://$relayHost").build(), this)
        }

        fun close() {
            closed = true
            ws?.close(1000, null)
        }

        /** Sent now when signed in, else once the next sign-in is accepted. */
        fun publish(ev: Event) {
            val m = """["EVENT",${ev.toJson()}]"""
            val now = synchronized(waiting) { if (!ready) waiting += m; ready }
            if (now) ws?.send(m)
        }

        override fun onMessage(webSocket: WebSocket, text: String) {
            val a = runCatching { JSONArray(text) }.getOrNull() ?: return
            when (a.optString(0)) {
                "AUTH" -> {
                    val e = Event.sign(keys, 22242, listOf(listOf("relay", "ws://$relayHost"), listOf("challenge", a.optString(1))), "")
                    authId = e.id
                    webSocket.send("""["AUTH",${e.toJson()}]""")
                }
                "OK" -> if (a.optString(1) == authId) {
                    if (!a.optBoolean(2)) return println("agent host: sign-in refused for ${keys.pubkeyHex}: ${a.optString(3)}")
                    for ((sub, f) in subs()) webSocket.send("""["REQ",${Event.q(sub)},$f]""")
                    val out = synchronized(waiting) { ready = true; waiting.toList().also { waiting.clear() } }
                    out.forEach { webSocket.send(it) }
                    onReady()
                } else if (!a.optBoolean(2)) println("agent host: relay refused ${a.optString(1)}: ${a.optString(3)}")
                "EVENT" -> runCatching { Event.parse(a.getJSONObject(2)) }.getOrNull()?.let { onEvent(this, it) }
            }
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) { webSocket.close(1000, null) }
        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) = dropped(webSocket)
        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) = dropped(webSocket)

        private fun dropped(socket: WebSocket) {
            if (socket !== ws) return
            synchronized(waiting) { ready = false }
            if (!closed) scope.launch { delay(3000); if (!closed) open() }
        }
    }
}
