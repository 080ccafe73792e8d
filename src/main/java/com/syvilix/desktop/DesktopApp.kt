package com.syvilix.desktop

import com.syvilix.buzzassistant.ArchiveStore
import com.syvilix.buzzassistant.Blossom
import com.syvilix.buzzassistant.CatchUpStore
import com.syvilix.buzzassistant.ChannelNotify
import com.syvilix.buzzassistant.Company
import com.syvilix.buzzassistant.Config
import com.syvilix.buzzassistant.Disguise
import com.syvilix.buzzassistant.Edits
import com.syvilix.buzzassistant.ErrorLog
import com.syvilix.buzzassistant.FileParts
import com.syvilix.buzzassistant.HostPc
import com.syvilix.buzzassistant.HostRoster
import com.syvilix.buzzassistant.ImetaWire
import com.syvilix.buzzassistant.Job
import com.syvilix.buzzassistant.JpegClean
import com.syvilix.buzzassistant.KageApi
import com.syvilix.buzzassistant.KageDispatch
import com.syvilix.buzzassistant.KageHostApi
import com.syvilix.buzzassistant.KagePerms
import com.syvilix.buzzassistant.KageStart
import com.syvilix.buzzassistant.LiveState
import com.syvilix.buzzassistant.Mp4Cut
import com.syvilix.buzzassistant.Office
import com.syvilix.buzzassistant.RelayClient
import com.syvilix.buzzassistant.SeenStore
import com.syvilix.buzzassistant.SyncedSettings
import com.syvilix.buzzassistant.TaskBoard
import com.syvilix.buzzassistant.addressMessage
import com.syvilix.buzzassistant.dmOthers
import com.syvilix.buzzassistant.mentionsLucas
import com.syvilix.buzzassistant.nostr.Event
import com.syvilix.buzzassistant.nostr.Keys
import com.syvilix.buzzassistant.threadRoot
import com.syvilix.buzzassistant.unwrapRelayed
import com.syvilix.buzzassistant.zhEn
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.UUID
import java.util.concurrent.TimeUnit
import javax.imageio.ImageIO
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.merge
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import org.json.JSONArray
import org.json.JSONObject

/**
 * The program's core: settings, lock, keys, the relay client and HTTP clients, the app-wide state
 * the screens read and set, and the actions they call. The keys (and with them the relay, Blossom
 * and the board) exist once this PC is paired or a KAGE company is entered; [ready] tells when.
 */
class DesktopApp {
    val prefs = Prefs(File(dataDir, "prefs.json"))
    val lock = AppLock(prefs)
    val updater = DesktopUpdater(this)
    /**
     * SupervisorJob: one failed child doesn't cancel the others or the scope, so every watcher
     * launched here outlives a crash in another.
     */
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    // The stop-watch process uses the same 30 s ping; it keeps idle sockets alive through NATs.
    val http: OkHttpClient = OkHttpClient.Builder().pingInterval(30, TimeUnit.SECONDS).build()
    // Pictures and videos come over slow links, so reads may take long.
    val mediaHttp: OkHttpClient = http.newBuilder().readTimeout(5, TimeUnit.MINUTES).build()

    lateinit var keys: Keys
        private set
    lateinit var relay: RelayClient
        private set
    lateinit var blossom: Blossom
        private set
    lateinit var board: StateFlow<Board>
        private set

    private val _ready = MutableStateFlow(false)
    val ready: StateFlow<Boolean> = _ready
    private val _unread = MutableStateFlow(0)
    val unread: StateFlow<Int> = _unread
    private val _officeChat = MutableStateFlow(0)
    val officeChat: StateFlow<Int> = _officeChat

    private val _popups = MutableStateFlow<List<Popup>>(emptyList())
    val popups: StateFlow<List<Popup>> = _popups

    // Settings kept in prefs, each set through [set] so the flow and the file stay alike.
    val disguiseIcon = MutableStateFlow(prefs.string("disguise") ?: "default")
    val screenshotPrompt = MutableStateFlow(prefs.bool("screenshot_prompt", true))
    val themeId = MutableStateFlow(prefs.string("theme") ?: "default")
    val appearance = MutableStateFlow(prefs.string("appearance") ?: "SYSTEM")
    val styleId = MutableStateFlow(prefs.string("ui_style") ?: "default")
    val sound = MutableStateFlow(prefs.string("sound") ?: "chime")
    val chatBg = MutableStateFlow(prefs.string(CHAT_BG_PREF) ?: "none")
    val captureGuard = MutableStateFlow(prefs.bool("capture_guard"))
    val girlfriend = MutableStateFlow(prefs.bool("girlfriend"))
    val aliases = MutableStateFlow(prefs.map("aliases"))
    val gfPhotos = MutableStateFlow(prefs.map("gf_photos"))
    val photoUrls = MutableStateFlow(prefs.map("gf_photo_urls"))
    private val _phrases = MutableStateFlow(
        prefs.string("phrases")?.let { s -> JSONArray(s).let { a -> List(a.length()) { a.getString(it) } } }
            ?: SyncedSettings.DEFAULT_PHRASES,
    )
    val phrases: StateFlow<List<String>> = _phrases
    private val _hiddenDms = MutableStateFlow(prefs.longs("dm_hidden"))
    val hiddenDms: StateFlow<Map<String, Long>> = _hiddenDms
    // Picks stored before a look's frames were renumbered are moved onto the new numbers.
    private val _officeFrames = MutableStateFlow(Office.upgradeFrames(prefs.map("office_frames")))
    val officeFrames: StateFlow<Map<String, String>> = _officeFrames
    val threadSeen = MutableStateFlow(prefs.longs("thread_seen"))
    val seenAt = MutableStateFlow(prefs.longs("seen_at"))
    private val _xp = MutableStateFlow<Map<String, Int>>(emptyMap())
    val xp: StateFlow<Map<String, Int>> = _xp
    private val _liveShown = MutableStateFlow(LiveState())
    val liveShown: StateFlow<LiveState> = _liveShown

    /** Whether the window is really on screen (set by the seen poller and the focus listener). */
    val seen = MutableStateFlow(true)
    /**
     * Volatile because these are written from the UI and read from coroutines on other threads.
     */
    @Volatile var viewingChat: String? = null
    @Volatile var activeAgent: String? = null

    val returnedDrafts = MutableStateFlow<Map<String, ReturnedDraft>>(emptyMap())
    val editing = MutableStateFlow<Event?>(null)
    val quoting = MutableStateFlow<Event?>(null)
    /** Messages picked with "Pick", which Copy then takes together. */
    val picked = MutableStateFlow<List<Event>>(emptyList())
    /**
     * Null when no composer takes drops; [dropFiles] then ignores them.
     */
    var dropTarget: MutableStateFlow<List<Attachment>>? = null

    // Navigation and overlays, set from everywhere and read by the main layout.
    val showWaiting = MutableStateFlow(false)
    val showUnreadThreads = MutableStateFlow<String?>(null)
    val openJob = MutableStateFlow<Pair<String, String>?>(null)
    val profileOf = MutableStateFlow<String?>(null)
    val profilePick = MutableStateFlow<Pair<String, () -> Unit>?>(null)
    val profileJob = MutableStateFlow<String?>(null)
    val profileFromOffice = MutableStateFlow<String?>(null)
    val officeDm = MutableStateFlow<String?>(null)
    val openPlace = MutableStateFlow<String?>(null)
    val pendingJump = MutableStateFlow<String?>(null)
    /** Thread root whose panel [openThread] asked for; the main layout opens it and clears this. */
    val openedThread = MutableStateFlow<String?>(null)

    /** The collectors of the current relay; ended by signing out or being removed. */
    private var session: CoroutineScope? = null

    /** Sent events the relay hasn't confirmed yet; [confirmNow] retries them. */
    private val confirming = MutableStateFlow<List<Confirming>>(emptyList())
    /** The same, read by the composer for its "confirming" line. */
    val unconfirmed: StateFlow<List<Confirming>> = confirming
    private var downloadIndex: Downloads? = null

    init {
        // Installed before anything else starts, so failures in the launches below reach the log.
        ErrorLog.install(File(dataDir, "errors.log"), "1.1.182")
        scope.launch { startupPopup(this@DesktopApp) }
        scope.launch { hourlyUpdateCheck(this@DesktopApp) }
        // Registers (or refreshes) the stop-watch task at each launch; a no-op off Windows.
        scope.launch(Dispatchers.IO) { runCatching { StopWatchTask.ensureAndRun(dataDir) } }
        // A KAGE build with no joined company has no key yet and stays on the start page.
        val priv = if (Brand.kage) {
            if (KageCompanies.list(prefs).isEmpty()) null else KageCompanies.open(prefs).load()
        } else Vault(dataDir).load()
        // Without a key nothing that needs one starts; [paired] or [kageEnter] begins later.
        if (priv != null) begin(priv)
    }

    /** The pairing has stored this PC's key: start with it. */
    fun paired(priv: ByteArray) = begin(priv)

    /** Starts everything that needs the keys: the relay, Blossom, the board and their watchers, in
     *  a scope of their own that [end] stops. */
    private fun begin(priv: ByteArray) {
        // Ends any earlier session first, so a second begin (re-pairing, switching companies)
        // never leaves the old relay's collectors running.
        end()
        // A child of the app scope with its own SupervisorJob: cancelling it in [end] stops only
        // this session, while cancelling the app scope still stops it. Every `scope.launch` below
        // uses this local scope.
        val scope = CoroutineScope(this.scope.coroutineContext + SupervisorJob(this.scope.coroutineContext[kotlinx.coroutines.Job]))
        session = scope
        // Keys come first: Blossom and the relay are built from them.
        keys = Keys(priv)
        blossom = Blossom(keys, Config.RELAY_HTTP)
        relay = RelayClient(
            keys, http, PrefsSeen(), PrefsArchive(), PrefsCatchUp(), readClientId(),
            prefs.longs("mention_opened"), prefs.longs("waiting_ignored"),
        )
        board = boardOf(this, scope)
        // The relay gets the cancelled rows before it starts.
        relay.setCancelledRows(cancelledRows())
        if (Brand.kage) {
            relay.onKageHostStatus = { refreshKageHosts() }
            // A reconnect reads the roles and the dispatch table again: either may have changed meanwhile.
            relay.onAuthed = { refreshKageHosts() }
            // The company's name is stored before its key and chats are wiped.
            relay.onRemoved = {
                // The start page tells which company it was; its key and chats go.
                prefs.put(KageCompanies.REMOVED_FROM, Company.current.name)
                kageStart().forget(Company.current)
                KageCompanies.wipeChats(prefs)
                end()
            }
        }
        relay.start()
        // Live turn frames (progress, control results) come only on this subscription.
        relay.watchLive(true)
        scope.launch { relay.readMarks.collect(SeenAtCollector(this@DesktopApp)) }
        scope.launch { relay.threadSeen.collect(ThreadSeenCollector(this@DesktopApp)) }
        scope.launch { relay.mentionSeen.collect(MentionOpenedCollector(this@DesktopApp)) }
        scope.launch { relay.waitingIgnored.collect(WaitingIgnoredCollector(this@DesktopApp)) }
        scope.launch { relay.synced.collect(SettingsCollector(this@DesktopApp)) }
        scope.launch { relay.planUsage.collect(BudgetAlertCollector(this@DesktopApp)) }
        scope.launch { relay.notes.collect(NoteTranslationCollector(this@DesktopApp)) }
        scope.launch {
            // Turns of archived or hidden assistants never reach the screen.
            combine(relay.live, relay.archived) { live, gone ->
                live.copy(turns = live.turns.filter { it.agent !in gone && it.agent !in Config.HIDDEN_AGENTS })
            }.collect { _liveShown.value = it }
        }
        scope.launch {
            // Any of the three flows triggers a full recount from the current values, so it
            // doesn't matter which one fired; [seenAt] is included so reading lowers the counts.
            merge(relay.messages, relay.dmMessages, seenAt).collect {
                val all = relay.messages.value + relay.dmMessages.value.values.flatten()
                // Each author's message count over the channel and every DM.
                _xp.value = all.groupingBy { it.pubkey }.eachCount()
                _unread.value = unreadIn(Config.CHANNEL, relay.messages.value) +
                    relay.dmMessages.value.entries.sumOf { (id, msgs) -> unreadIn(id, shownDm(id, msgs, hiddenDms.value)) }
                // Without a chosen office chat the badge counts the main channel.
                val office = prefs.string("office_chat") ?: Config.CHANNEL
                _officeChat.value = unreadIn(office, if (office == Config.CHANNEL) relay.messages.value else relay.dmMessages.value[office].orEmpty())
            }
        }
        scope.launch { BoardWatcher(File(System.getProperty("user.home"), ".buzz/TASKS.md"), this@DesktopApp).run() }
        TaskWatch(this).start()
        MemoryWatch(this).start()
        scope.launch {
            // Pending sends are retried with a growing wait until the relay confirms them.
            var fails = 0
            while (true) {
                // With nothing pending the back-off resets and the loop suspends until a send is
                // queued, so each new batch starts from the shortest wait.
                if (confirming.value.isEmpty()) { fails = 0; confirming.first { it.isNotEmpty() } }
                // Post-increment: the first wait uses retryDelay(0).
                delay(Confirm.retryDelay(fails++))
                confirmNow()
            }
        }
        if (Brand.kage) {
            scope.launch { relay.topics.collectLatest { PermsSync(this@DesktopApp)(it) } }
            scope.launch {
                // Quick reads until the assistants are located on their hosts, then one read per
                // window (HostRoster.nextReadMs); a passive read ends the burst, so the next starts from 0.
                var quick = 0
                // `quick` counts reads since the last full-window wait: a return of READ_MS resets
                // it to 0, any shorter wait adds one.
                while (true) delay(HostRoster.nextReadMs(refreshKageHosts().await(), relay.kageHosts.value, quick)
                    .also { quick = if (it == HostRoster.READ_MS) 0 else quick + 1 })
            }
            scope.launch(Dispatchers.IO) {
                // Each refresh has its own runCatching, so a failed office read still lets the
                // buildings load.
                runCatching { refreshKageOffice(this@DesktopApp) }.onFailure { ErrorLog.write("office refresh failed", it) }
                runCatching { refreshOfficeBuildings(this@DesktopApp) }.onFailure { ErrorLog.write("office buildings refresh failed", it) }
            }
            // A main channel or an office switched on from another device reaches this one.
            scope.launch(Dispatchers.IO) {
                val start = kageStart()
                // Company.current is replaced only when a lookup returns something; a failure is
                // logged and the current one kept.
                runCatching { start.findChannel(Company.current, keys)?.let { Company.current = it } }
                    .onFailure { ErrorLog.write("KAGE main channel lookup failed", it) }
                runCatching { start.refreshOffice(Company.current, keys)?.let { Company.current = it } }
                    .onFailure { ErrorLog.write("KAGE office recheck failed", it) }
            }
        }
        // Set last: everything behind `lateinit` is assigned by now, so code that checks [ready]
        // may use keys, relay and board.
        _ready.value = true
    }

    /** Stops the current relay and its collectors, if any. */
    private fun end() {
        session?.cancel()
        session = null
        // Screens see not-ready before the socket closes.
        _ready.value = false
        // Before the first [begin] there is no relay to close.
        if (!::relay.isInitialized) return
        // As the relay does itself when it learns we were removed: no reconnect after this close.
        synchronized(relay.lock) { relay.wanted = false; relay.ws?.cancel(); relay.ws = null }
    }

    /** A stable id per install, so each install's read-state event replaces only its own. */
    private fun readClientId(): String =
        prefs.string("read_client") ?: "desktop-${UUID.randomUUID()}".also { prefs.put("read_client", it) }

    private inner class PrefsSeen : SeenStore {
        /**
         * Stored as a JSON object: chat id → array of ids.
         */
        override fun load(): Map<String, Set<String>> = prefs.json("seen")?.let { o ->
            o.keys().asSequence().associateWith { k -> o.getJSONArray(k).let { a -> List(a.length()) { a.getString(it) }.toSet() } }
        } ?: emptyMap()
        override fun save(ledger: Map<String, Set<String>>) = prefs.put("seen", ledger)
    }

    private inner class PrefsArchive : ArchiveStore {
        /**
         * Null when nothing has been archived yet.
         */
        override fun load(): Pair<Long, Set<String>>? = prefs.json("archived")?.let { o ->
            o.getLong("at") to o.getJSONArray("pubkeys").let { a -> List(a.length()) { a.getString(it) }.toSet() }
        }
        override fun save(at: Long, pubkeys: Set<String>) =
            prefs.put("archived", JSONObject().put("at", at).put("pubkeys", JSONArray(pubkeys.toList())))
    }

    private inner class PrefsCatchUp : CatchUpStore {
        override fun load(): Long = prefs.long("catch_up_from")
        override fun save(from: Long) = prefs.put("catch_up_from", from)
    }

    // ——— popups and settings ———

    fun popup(p: Popup) { _popups.value = _popups.value + p }
    /**
     * Removes every popup with this id, not just this instance.
     */
    fun dismiss(p: Popup) { _popups.value = _popups.value.filter { it.id != p.id } }

    /** Sets [f] and keeps the value in prefs under [key]. */
    fun <T> set(f: MutableStateFlow<T>, key: String, v: T) {
        // The flow changes first, so the screen updates even if writing prefs fails.
        f.value = v
        prefs.put(key, v)
    }

    fun setTheme(id: String) = set(themeId, "theme", id)
    fun setAppearance(name: String) = set(appearance, "appearance", name)
    fun setStyle(id: String) = set(styleId, "ui_style", id)
    fun setSound(choice: String) = set(sound, "sound", choice)
    fun setScreenshotPrompt(on: Boolean) = set(screenshotPrompt, "screenshot_prompt", on)
    fun setGirlfriend(on: Boolean) = set(girlfriend, "girlfriend", on)
    fun setDisguise(id: String) = set(disguiseIcon, "disguise", id)
    fun setCaptureGuard(on: Boolean) = set(captureGuard, "capture_guard", on)

    fun setAlias(realName: String, alias: String) {
        set(aliases, "aliases", aliases.value + (realName to alias.trim()))
        shareSettings()
    }

    fun setPhrases(list: List<String>) {
        _phrases.value = list
        prefs.put("phrases", JSONArray(list).toString())
        shareSettings()
    }

    fun setOfficeFrame(id: String, pick: String?) {
        // A null pick removes the entry, going back to the look's default.
        _officeFrames.value = if (pick == null) _officeFrames.value - id else _officeFrames.value + (id to pick)
        prefs.put("office_frames", _officeFrames.value)
        shareSettings()
    }

    /**
     * The look is used as the frame id.
     */
    fun setOfficeFrames(look: String, s: String) = setOfficeFrame(look, s)

    /** Takes synced settings that are newer than ours. */
    fun applySettings(s: SyncedSettings) {
        prefs.put("channel_notify", s.notify.mapValues { it.value.name })
        prefs.put("muted", s.muted)
        prefs.put("pins", SyncedSettings.pinsJson(s.pins).toString())
        set(aliases, "aliases", s.aliases)
        // A null list means the other device sent none; ours stays.
        s.phrases?.let { _phrases.value = it; prefs.put("phrases", JSONArray(it).toString()) }
        // Frames from another device are upgraded the same way as ours at start.
        s.frames?.let(Office::upgradeFrames)?.let { _officeFrames.value = it; prefs.put("office_frames", it) }
        // Rows cancelled on either device stay cancelled: theirs are merged with ours, not taken over.
        s.cancelled?.let { theirs ->
            val m = SyncedSettings.mergeCancelled(cancelledRows(), theirs, System.currentTimeMillis() / 1000)
            prefs.put(BOARD_CANCELLED, TaskBoard.cancelledJson(m))
            relay.setCancelledRows(m)
        }
        // Stores their stamp, not now, so our settings count as exactly as new as theirs.
        prefs.put("settings_at", s.at)
        scope.launch(Dispatchers.IO) { syncGfPhotos(s, this@DesktopApp) }
    }

    /** Publishes our settings so the other devices take them. */
    private fun shareSettings() {
        // Before [ready] there is no relay to publish with; the change stays local and is not
        // stamped.
        if (!ready.value) return
        // Stamped in seconds, matching the `at` other devices send.
        val now = System.currentTimeMillis() / 1000
        prefs.put("settings_at", now)
        relay.publishSettings(
            SyncedSettings(
                at = now,
                notify = prefs.map("channel_notify").mapNotNull { (k, v) -> runCatching { k to ChannelNotify.valueOf(v) }.getOrNull() }.toMap(),
                muted = prefs.strings("muted"),
                aliases = aliases.value,
                photos = photoUrls.value,
                phrases = phrases.value,
                pins = SyncedSettings.pinsOf(prefs.string("pins")?.let { JSONArray(it) }),
                frames = officeFrames.value,
                cancelled = cancelledRows(),
            ),
        )
    }

    /** The task-board rows cancelled here or on another device, as kept in prefs. */
    private fun cancelledRows() = TaskBoard.cancelledOf(prefs.string(BOARD_CANCELLED))

    /**
     * Cancels a task-board row: its doers are told to stop, and the row is kept as cancelled here
     * and on the other devices.
     */
    fun cancelBoardRow(row: TaskBoard.Row) {
        val now = System.currentTimeMillis() / 1000
        // The note goes out only when someone is doing the row; the row is marked cancelled either
        // way.
        val targets = TaskBoard.cancelTargets(row, assistants(), { listOf(name(it)) })
        // Launched, so the cancel doesn't wait for the send.
        if (targets.isNotEmpty()) scope.launch { send(TaskBoard.cancelNote(row, targets.map(::name)), emptyList(), null, null) }
        // Re-cancelling a row replaces its stamp with now.
        val m = cancelledRows() + (row.num to now)
        prefs.put(BOARD_CANCELLED, TaskBoard.cancelledJson(m))
        relay.setCancelledRows(m)
        shareSettings()
    }

    // ——— window and reading ———

    fun setWindowFocused(focused: Boolean) {
        // Before [ready] the relay may not exist; the focus change is dropped.
        if (ready.value) relay.foreground = focused
    }

    /** Marks the chat on screen read up to now. */
    fun markReadNow() {
        val chat = viewingChat ?: return
        if (ready.value) relay.markRead(chat, System.currentTimeMillis() / 1000)
    }

    /**
     * Stored as numeric strings, which [longs] reads back.
     */
    fun saveThreadSeen() = prefs.put("thread_seen", threadSeen.value.mapValues { it.value.toString() })

    fun unreadIn(chat: String, msgs: List<Event>): Int {
        // A chat never read counts from 0, so every message from others is unread.
        val from = seenAt.value[chat] ?: 0L
        // Strictly after the mark; our own messages never count.
        return msgs.count { it.createdAt > from && it.pubkey != keys.pubkeyHex }
    }

    fun shownDm(id: String, msgs: List<Event>, hidden: Map<String, Long>): List<Event> {
        // Only messages strictly newer than the hide mark show; a DM never hidden shows whole.
        val mark = hidden[id] ?: return msgs
        return msgs.filter { it.createdAt > mark }
    }

    fun dropFiles(files: List<File>) {
        val target = dropTarget ?: return
        // Folders in a drop are skipped; only files are attached.
        target.value = target.value + files.filter { it.isFile }.map { Attachment(it, mimeOf(it)) }
    }

    // ——— people and chats ———

    fun assistants(): List<String> {
        val agents = relay.agentProfiles.value + Config.KNOWN_NAMES.keys - relay.archived.value - Config.HIDDEN_AGENTS
        // Only those a host PC runs, or (for owners and admins) another of the user's devices, and no PC itself.
        val roster = relay.kageHosts.value
        val onHost = KagePerms.onHostOrElsewhere(roster.agents, keys.pubkeyHex, relay.kageRoles.value, agents,
            relay.agentOwners.value, roster.pcs.keys, relay.removed.value)
        return KagePerms.assistantsOnly((agents - relay.hiddenByPerms(agents)).toList(), relay.kageRoles.value, onHost, roster.pcs.keys, agents)
    }

    fun officeAssistants(): List<String> = assistants()

    /** The raw name, not disguised. */
    fun name(pk: String): String =
        relay.profiles.value[pk]?.name ?: Config.KNOWN_NAMES[pk] ?: pk.take(8)

    fun displayName(pk: String): String = disguise(name(pk))

    fun aboutOf(pk: String): String? = Config.shortAbout(relay.profiles.value[pk]?.about)?.let(::disguise)

    /** A stable colour per person (opaque ARGB). */
    fun colorOf(pk: String): Long =
        java.awt.Color.HSBtoRGB((pk.hashCode() and 0xffff) / 65536f, 0.55f, 0.8f).toLong() or 0xFF000000L

    fun disguise(text: String): String = if (girlfriend.value) Disguise.rewrite(text, aliases.value) else text

    /** Who said it, the chat it was relayed from, and the body to show. */
    fun present(e: Event): Shown {
        val relayed = e.content.startsWith("📱 Lucas 从")
        // The chat name is what follows "从" on the first line, trimmed; blank gives null.
        val via = if (relayed) e.content.substringBefore('\n').substringAfter("从").trim().ifBlank { null } else null
        // A relayed message is shown as Lucas's, whatever key signed it.
        return Shown(displayName(if (relayed) Config.LUCAS else e.pubkey), via, disguise(unwrapRelayed(e.content)))
    }

    fun open(chatKey: String) { openPlace.value = chatKey }
    fun openChannel(id: String) = open(id)

    /** Opens the 1:1 with [pubkey], starting it when there is none yet. */
    fun openChat(pubkey: String) {
        // On failure [startChatWithNote] shows a popup and nothing opens.
        scope.launch { startChatWithNote(pubkey)?.let { open(it) } }
    }

    internal fun find(id: String): Event? =
        relay.messages.value.firstOrNull { it.id == id }
            ?: relay.dmMessages.value.values.firstNotNullOfOrNull { l -> l.firstOrNull { it.id == id } }

    /** Jumps to a message in its chat. */
    fun openEvent(id: String) {
        val e = find(id)
        // Only a message held locally can be loaded around; an unknown id still sets the jump and
        // opens the main channel.
        if (e != null) relay.loadAround(e)
        // An opened mention is marked on the user's other devices too (and leaves the office's waiting list).
        if (e != null && mentionsLucas(e, setOf(keys.pubkeyHex))) relay.addMentionOpened(mapOf(e.id to System.currentTimeMillis() / 1000))
        pendingJump.value = id
        // The chat is the `h` tag's second item; without one, the main channel.
        open(e?.tag("h")?.getOrNull(1) ?: Config.CHANNEL)
    }

    fun openThread(idOrRoot: String) {
        // An id not held locally is taken as the root itself.
        val root = find(idOrRoot)?.let { threadRoot(it) } ?: idOrRoot
        openEvent(root)
        openedThread.value = root
    }

    fun openJobChat(job: Job) = openEvent(job.ev.id)

    /** Opens a DM with [pk]; on failure says why in a popup and returns null. */
    suspend fun startChatWithNote(pk: String): String? =
        relay.openDm(listOf(pk)).onFailure {
            popup(Popup(zhEn("开不了私聊", "Couldn't open the chat"), it.message ?: it.toString(), pk))
        }.getOrNull()

    /** Hides the DM up to its newest message; it shows again when a newer one comes. */
    suspend fun deleteDmWithNote(id: String) {
        // With no messages held, hidden up to now; any later message shows the DM again.
        val newest = relay.dmMessages.value[id]?.maxOfOrNull { it.createdAt } ?: (System.currentTimeMillis() / 1000)
        _hiddenDms.value = _hiddenDms.value + (id to newest)
        prefs.put("dm_hidden", _hiddenDms.value.mapValues { it.value.toString() })
        val who = relay.dms.value[id]?.let { dmOthers(it, keys.pubkeyHex) }.orEmpty()
        popup(Popup(zhEn("私聊已删除", "Chat deleted"), who.joinToString("、") { displayName(it) }, null))
    }

    fun hideAsk(e: Event) = relay.ignoreWaiting(mapOf(e.id to System.currentTimeMillis() / 1000))

    /** Opens an office ask for answering: its thread panel, or the message in its chat. */
    fun sendAsk(e: Event, inThread: Boolean) = if (inThread) openThread(e.id) else openEvent(e.id)

    // ——— sending ———

    /**
     * Publishes a message to [dm], or to the thread's chat, or the main channel. Null when the
     * relay took it, [Confirm.NOTE] while it is being confirmed, else the reason it failed (the
     * draft is handed back through [returnedDrafts]).
     */
    suspend fun send(text: String, files: List<Attachment>, threadRoot: Event?, dm: String?, quote: Event? = null): String? =
        withContext(Dispatchers.IO) {
            // A DM wins over the thread's chat, which wins over the main channel.
            val chat = dm ?: threadRoot?.tag("h")?.getOrNull(1) ?: Config.CHANNEL
            val draftKey = Confirm.draftKey(threadRoot?.id, dm)
            // The same text and files already pending in this box aren't published a second time.
            if (Confirm.same(confirming.value, draftKey, text, files) != null) return@withContext Confirm.NOTE
            val ev = try {
                message(text, files, threadRoot, chat, quote)
            } catch (e: Exception) {
                ErrorLog.write("send: upload failed", e)
                // Nothing is published or queued when an upload fails.
                return@withContext e.message ?: e.toString()
            }
            val (ok, msg) = relay.publish(ev)
            when (Confirm.after(ok, msg)) {
                Confirm.Step.DONE -> null
                Confirm.Step.WAIT -> {
                    confirming.value = confirming.value + Confirming(ev, chat, draftKey, text, files)
                    // The team channel shows the message while the relay confirms it.
                    if (chat == Config.CHANNEL) relay.showLocalOnly(ev)
                    Confirm.NOTE
                }
                Confirm.Step.REFUSED -> Confirm.refusedText(msg, files.isNotEmpty())
            }
        }

    /** Builds the signed kind-9 message with its quote, if any (or the kind-40003 edit of the one being edited), uploading the attachments first. */
    private fun message(text: String, files: List<Attachment>, threadRoot: Event?, chat: String, quote: Event?): Event {
        val people = (relay.members.value + assistants()).distinct().map { it to name(it) }
        // Aliases are turned back into real names before mentions are read, so @alias reaches the
        // real person.
        val real = if (girlfriend.value) Disguise.unmask(text, aliases.value.map { it.value to it.key }) else text
        val addressed = addressMessage(real, people)
        val media = ArrayList<List<String>>()
        val lines = ArrayList<String>()
        // Files past Config.MAX_ATTACHMENTS are left out of the message.
        for (a in files.take(Config.MAX_ATTACHMENTS)) {
            val imetas = upload(a)
            media += imetas
            val pieces = Mp4Cut.pieceCount(imetas)
            when {
                // A voice note is known by its folder, not its type.
                a.file.parentFile == Voice.dir ->
                    lines += if (pieces > 1) "🎤（${Config.NOTE_WHO}发了一段录音" + Mp4Cut.recordingNote(pieces)
                    else "🎤（${Config.NOTE_WHO}发了一条语音消息，${Config.NOTE_LISTEN}）"
                pieces > 1 -> lines += Mp4Cut.bodyLine(a.file.name, pieces)
            }
        }
        lines += FileParts.bodyLines(media)
        // Blank text is dropped, so a files-only message starts with the file lines.
        val body = (listOf(addressed.text).filter { it.isNotBlank() } + lines).joinToString("\n")
        // A box in edit mode (the edit picked for this chat and thread) replaces its message instead of posting anew.
        editing.value?.takeIf { Edits.inThisBox(chatOf(it), com.syvilix.buzzassistant.threadRoot(it), threadRoot?.id, chat) }?.let {
            // An edit returns here: it carries none of the p or q tags below.
            return Event.sign(keys, Edits.KIND, Edits.tagsFor(it, chat) + media, Edits.content(it.content, body))
        }
        val tags = buildList {
            add(listOf("h", chat))
            // A reply's own root is used when it has one, so every reply in a thread points at the
            // same root.
            threadRoot?.let { add(listOf("e", com.syvilix.buzzassistant.threadRoot(it) ?: it.id, Config.RELAY_WS, "root")) }
            // A bare message goes to the chat's partner (the sticky target, else the thread's or the dispatch default), as the composer's hint says.
            // A card's answer goes to the question's author, whatever @name its repeated first line carries.
            (quote?.let { listOf(it.pubkey) } ?: addressed.mentions.ifEmpty {
                listOfNotNull(relay.partnerIn(chat, Config.LUCAS_KEYS + keys.pubkeyHex, System.currentTimeMillis(), thread = threadRoot?.id))
            }).forEach { add(listOf("p", it)) }
            // A choice card's answer quotes its question (Choices.tags), so the ask knows it is answered; the quote
            // picked for this box goes with the message as a q reference too.
            listOfNotNull(quote, quoting.value?.takeIf { Edits.inThisBox(chatOf(it), com.syvilix.buzzassistant.threadRoot(it), threadRoot?.id, chat) })
                .forEach { add(listOf("q", it.id, Config.RELAY_WS, it.pubkey)) }
            addAll(media)
        }
        return Event.sign(keys, 9, tags, body)
    }

    /** Uploads one attachment; returns its imeta tags (several when it went up in pieces). */
    private fun upload(a: Attachment): List<List<String>> {
        val tmp = File(dataDir, "tmp").apply { mkdirs() }
        val size = a.file.length()
        // The file's own name goes in its imeta (ImetaWire packs it), so it doesn't show as its hash.
        fun named(imeta: List<String>) = ImetaWire.pack(imeta + "name ${a.file.name}")
        return when {
            // Videos are matched before the size check, so a big video takes the movie path, not
            // plain parts.
            a.mime.startsWith("video/") && FileParts.needsSplit(size) ->
                blossom.putBigMovie(http, a.file, a.file.name, a.mime, tmp)
            a.mime.startsWith("video/") -> blossom.putMovie(http, a.file.readBytes(), a.mime).map(::named)
            FileParts.needsSplit(size) -> blossom.putInParts(http, a.file, a.file.name, tmp)
            a.isImage -> {
                val raw = a.file.readBytes()
                // Camera metadata (place, device) is dropped from JPEGs before they leave the PC.
                val bytes = if (a.mime == "image/jpeg") JpegClean.clean(raw) ?: raw else raw
                // A picture ImageIO can't read goes up with width and height 0.
                val img = runCatching { ImageIO.read(bytes.inputStream()) }.getOrNull()
                val (d, sha) = blossom.putBlob(http, bytes, a.mime)
                listOf(named(blossom.imageImeta(d, sha, bytes.size, img?.width ?: 0, img?.height ?: 0)))
            }
            else -> {
                val (d, sha) = blossom.putFile(http, a.file, a.mime)
                listOf(named(blossom.fileImeta(d, sha, size, a.mime)))
            }
        }
    }

    /** Retries the unconfirmed sends: the relay has it, or a new try lands, or it is refused. */
    suspend fun confirmNow() {
        for (c in confirming.value) {
            // A failed lookup counts as not there, and the event is published again.
            val there = runCatching { relay.hasEvent(c.event.id, c.chat) }.getOrNull() == true
            val step = if (there) Confirm.Step.DONE else relay.publish(c.event).let { (ok, msg) ->
                Confirm.after(ok, msg).also { step ->
                    if (step == Confirm.Step.REFUSED) {
                        // A refused send hands its text back to its box, replacing any draft
                        // already returned there.
                        returnedDrafts.value = returnedDrafts.value +
                            (c.draftKey to ReturnedDraft(c.raw, Confirm.refusedText(msg, c.files.isNotEmpty())))
                    }
                }
            }
            // Only WAIT stays queued; DONE and REFUSED leave the list.
            if (step != Confirm.Step.WAIT) confirming.value = confirming.value - c
        }
    }

    // ——— files ———

    fun downloads(): Downloads =
        downloadIndex ?: Downloads(File(dataDir, "downloads.properties")).also { downloadIndex = it }

    fun downloadsDir(): File = File(System.getProperty("user.home"), "Downloads")

    /** jpg/png/gif/webp from the first bytes; null when it is none of them. */
    fun pictureType(f: File): String? {
        // At most 12 bytes; every check fails rather than overruns on a shorter file. WEBP needs
        // all 12, "RIFF" at 0 and "WEBP" at 8.
        val b = f.inputStream().use { it.readNBytes(12) }
        fun at(i: Int, s: String) = b.size >= i + s.length && s.indices.all { b[i + it] == s[it].code.toByte() }
        return when {
            b.size >= 3 && b[0] == 0xFF.toByte() && b[1] == 0xD8.toByte() && b[2] == 0xFF.toByte() -> "jpg"
            b.size >= 4 && b[0] == 0x89.toByte() && at(1, "PNG") -> "png"
            at(0, "GIF8") -> "gif"
            at(0, "RIFF") && at(8, "WEBP") -> "webp"
            else -> null
        }
    }

    /** Saves a picture into the Downloads folder and returns the file. */
    suspend fun savePicture(url: String): File = withContext(Dispatchers.IO) {
        // A url saved before returns its earlier file without fetching again.
        downloads().saved(url)?.let { return@withContext it }
        val (tmp, ext) = fetchPicture(url)
        val dir = File(downloadsDir(), Brand.name).apply { mkdirs() }
        val target = downloads().target(dir, url, "LucasAI_${stamp()}.$ext")
        // Copied then deleted, so the target is complete before the temp file goes.
        tmp.copyTo(target, overwrite = true)
        tmp.delete()
        downloads().remember(url, target)
        target
    }

    /**
     * Local time to the second.
     */
    fun stamp(): String = SimpleDateFormat("yyyyMMdd_HHmmss").format(Date())

    // ——— account ———

    fun kageStart(): KageStart = KageStart(
        KageApi(http),
        storeKey = { host, pair -> KageCompanies.vault(host).store(pair) },
        companies = { KageCompanies.list(prefs) },
        saveCompanies = { prefs.put(KageCompanies.LIST, Company.listToJson(it)) },
        forgetKey = { KageCompanies.vault(it).clear() },
        loadUsed = { prefs.string(KageCompanies.USED_INVITES) },
        saveUsed = { prefs.put(KageCompanies.USED_INVITES, it) },
    )

    /** Enters [c]: its key from the vault, then the relay. False when the key can't be read. */
    fun kageEnter(c: Company): Boolean? {
        // The company becomes current and is stored before its key is read, so it stays current
        // even when this returns false.
        Company.current = c
        prefs.put(KageCompanies.CURRENT, c.relayHost)
        val priv = KageCompanies.vault(c.relayHost).load() ?: return false
        begin(priv)
        return true
    }

    /** Leaves the company on screen for the start page, its key kept, so another can be joined. */
    fun kageLeave() = end()

    /** Enters another joined company. The screens see this session end a moment before the next
     *  begins, so none stays bound to the old relay; a key that can't be read leaves the start page. */
    fun kageSwitch(c: Company) = scope.launch {
        end()
        delay(300)
        kageEnter(c)
    }

    /** Re-reads the company's members and host PCs (KAGE); true when the read went through. */
    fun refreshKageHosts(): Deferred<Boolean> {
        return scope.async(Dispatchers.IO) {
            try {
                val api = KageApi(http)
                val members = api.members(Company.current.relayHttp, keys)
                // Roles are set before the dispatch read, which takes them.
                relay.kageRoles.value = members.associate { it.pubkey to it.role }
                KageDispatch.read(api, Company.current.relayHttp, keys, relay.kageRoles.value)
                val found = KageHostApi(api).find(Company.current.relayHttp, keys, members)
                // Example: host "pc1" running assistants a and b gives hosts {pc1}, agents {a, b},
                // where {a→pc1, b→pc1}, and pcs keyed by the host's own key.
                relay.kageHosts.value = HostRoster(
                    hosts = found.hosts.map { it.hostName }.toSet(),
                    agents = found.hosts.flatMap { h -> h.agents.map { it.pubkey } }.toSet(),
                    where = found.hosts.flatMap { h -> h.agents.map { it.pubkey to h.hostName } }.toMap(),
                    pcs = found.hosts.associate { it.pubkey to HostPc(it.hostName, it.updated) },
                )
                true
            } catch (e: Exception) {
                // Any failure is logged and reported as false, leaving the last roster in place.
                ErrorLog.write("KAGE hosts refresh failed", e)
                false
            }
        }
    }

    /** Forgets this PC's key and the chat state; the next start asks to pair or log in again. */
    fun signOut() {
        // A KAGE build clears only the current company's key.
        if (Brand.kage) KageCompanies.vault(Company.current.relayHost).clear() else Vault(dataDir).clear()
        KageCompanies.wipeChats(prefs)
        end()
    }
}

/** The free form that some files call. */
fun present(app: DesktopApp, e: Event): Shown = app.present(e)

/** A map of stamps, kept as numbers or as numeric strings. */
private fun Prefs.longs(key: String): Map<String, Long> =
    json(key)?.let { o -> o.keys().asSequence().associateWith { o.optLong(it) } } ?: emptyMap()

internal fun mimeOf(f: File): String =
    java.net.URLConnection.guessContentTypeFromName(f.name) ?: when (f.extension.lowercase()) {
        "webp" -> "image/webp"
        "mp4" -> "video/mp4"
        else -> "application/octet-stream"
    }

/** Prefs key of the task-board rows cancelled here or on another device: row number → when. */
private const val BOARD_CANCELLED = "board_cancelled"
