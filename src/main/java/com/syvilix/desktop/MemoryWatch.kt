package com.syvilix.desktop

import com.syvilix.buzzassistant.PcMemory
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import kotlin.math.abs
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * PC memory monitoring on the agent host: samples RAM use, attributes the ACP process groups to
 * their owners, tracks leftovers, alerts on high use and auto-cleans. [publish] sends each
 * reading to the relay.
 *
 * It only runs on Windows, and only when this process is the agent host.
 */
class MemoryWatch(private val app: DesktopApp,
                  private val onWindows: Boolean = (System.getProperty("os.name") ?: "").startsWith("Windows"),
                  val isHost: Boolean = AgentHost.here) {

    private val prefs: Prefs get() = app.prefs
    internal val store = MemoryStore(File(dataDir, "pc_memory.json"))
    internal val heavy = Mutex()

    @Volatile
    internal var lastClean: PcMemory.Clean? = null

    @Volatile
    private var lastClosed: PcMemory.Closed? = null

    /** Whether leftovers close by themselves every [PcMemory.AUTO_CLOSE_EVERY_SECS]; [start]
     *  switches it off. */
    internal var autoClose: Boolean
        get() = prefs.bool("memory_auto_close")
        set(v) = prefs.put("memory_auto_close", v)

    @Volatile
    private var scan: WinMemory.Scan? = null

    /** Epoch seconds of the last scan, or 0. */
    @Volatile
    private var scanAt = 0L

    /** Last known result of [WinMemory.standbyReady]. */
    @Volatile
    private var standbyReady = false

    /** ACP process to the owner it was attributed to. */
    internal val owners = ConcurrentHashMap<Int, String>()

    /**
     * Touched only by tick, which runs on one loop, so it is not marked volatile.
     */
    private var highReadings = 0

    /** True while the standby setup runs. */
    private val _settingUp = MutableStateFlow(false)
    val settingUp: StateFlow<Boolean> = _settingUp

    internal fun now() = System.currentTimeMillis() / 1000
    internal fun busy() = app.board.value.busy.count { it in app.assistants() }

    fun start() {
        // Off Windows or off the agent host nothing is scheduled, and no reading ever reaches the
        // relay.
        if (!onWindows || !isHost) return
        store.migrate(File(dataDir, "prefs.json"))
        standbyReady = WinMemory.standbyReady()
        app.scope.launch {
            while (true) {
                // A failing tick is swallowed so sampling keeps running every 15 seconds.
                runCatching { tick() }
                delay(15_000)
            }
        }
        app.scope.launch {
            while (true) {
                // Rescan takes the same lock as cleaning; runCatching keeps one failed scan from
                // ending the loop.
                runCatching { heavy.withLock { rescan() } }
                delay(120_000)
            }
        }
        // Auto-close is always switched off at startup.
        prefs.put("memory_auto_close", false)
        // Answer the PC requests coming from the phone.
        app.scope.launch {
            app.relay.pcAsks.collect(AskCollector(this@MemoryWatch, this))
        }
    }

    /** The expensive process scan; callers hold [heavy]. */
    private fun rescan() {
        val s = WinMemory.scan()
        scan = s
        scanAt = now()
        owner(s)
    }

    /** Closes the leftover agent processes and keeps the result for the next reading; callers
     *  hold [heavy]. */
    internal fun closeLeftovers(auto: Boolean) {
        val (count, freed) = WinMemory.closeLeftovers()
        lastClosed = PcMemory.Closed(now(), count, freed, auto)
        // The closed processes are gone: the next reading counts the leftovers again.
        rescan()
    }

    /** Attributes each unassigned ACP group to the owner with the most live turns that started
     *  within 20 seconds of one of its sessions, then forgets groups that are gone. */
    private fun owner(s: WinMemory.Scan) {
        val turns = app.relay.live.value.turns
        for (g in s.groups) {
            // Ownership is sticky: once a group has an owner, later scans never reassign it.
            if (owners.containsKey(g.acp)) continue
            val agents = turns.filter { turn ->
                g.sessionStarts.any { abs(it / 1000 - turn.startedAt) <= 20 }
            }
            // With no turn inside the 20 second window the group stays unowned and is retried on
            // the next scan. Ties go to whichever agent maxByOrNull meets first.
            agents.groupingBy { it.agent }.eachCount().maxByOrNull { it.value }?.let { owners[g.acp] = it.key }
        }
        // Drops owners of ACP groups that no longer appear, so the map never outgrows the current
        // scan.
        owners.keys.retainAll(s.groups.map { it.acp }.toSet())
    }

    private fun reading(): PcMemory? {
        val memory = WinMemory.read(lastClean) ?: return null
        // Records this sample and returns the usage history.
        val (history, historyAt) = store.history(memory.usedPct, now())
        val s = scan
        val agents = (s?.groups ?: emptyList())
            .groupBy { owners[it.acp] ?: "" }
            .mapValues { it.value.sumOf { group -> group.mb } }
            .toList()
            .sortedByDescending { it.second }
        return memory.copy(
            agents = agents,
            leftovers = s?.let { snap ->
                PcMemory.Leftovers(
                    at = scanAt,
                    count = snap.leftovers.size,
                    mb = snap.leftovers.values.sumOf { it.second },
                    byAgent = snap.leftovers.values.groupingBy { owners[it.first] ?: "" }.eachCount(),
                )
            },
            closed = lastClosed,
            history = history,
            historyAt = historyAt,
            autoClean = store.auto,
            autoClose = autoClose,
            standbyReady = standbyReady,
            host = AgentHost.name,
        )
    }

    /** Takes a reading and publishes it to the relay. */
    internal fun publish(): PcMemory? {
        val r = reading() ?: return null
        app.relay.publishPcMemory(r)
        return r
    }

    private suspend fun tick() {
        val reading = publish() ?: return
        // Counts consecutive readings at 90% or above; any lower reading drops the streak to zero.
        highReadings = if (reading.usedPct >= 90) highReadings + 1 else 0

        val now = now()
        if (PcMemory.shouldAlert(reading, prefs.long("memory_alert_at"), now)) {
            prefs.put("memory_alert_at", now)
            val (title, text) = PcMemory.alertText(reading)
            app.popup(Popup(title, text, null))
        }

        // Auto-clean stamps autoAt before cleaning, so a failing clean still waits out the
        // cooldown. highReadings is reset, so a new run of 90%+ readings must build up again.
        if (PcMemory.shouldAutoClean(reading.autoClean, highReadings, busy(), store.autoAt, now)) {
            store.autoAt = now
            // The clean runs under heavy so it never overlaps a rescan. busy() is read again here
            // because agents may have started after the check above.
            heavy.withLock { WinMemory.clean(busy())?.let { lastClean = it.copy(auto = true) } }
            highReadings = 0
            publish()
        }

        // With the switch on, leftovers found by the last scan are closed, at most once per
        // AUTO_CLOSE_EVERY_SECS.
        if (autoClose && scan?.leftovers?.isNotEmpty() == true && now - (lastClosed?.at ?: 0L) >= PcMemory.AUTO_CLOSE_EVERY_SECS) {
            heavy.withLock { runCatching { closeLeftovers(true) } }
            publish()
        }
    }

    /** Runs the standby setup in the background and reports the outcome. */
    fun setupStandby() {
        // The guard drops repeated requests while a setup is already running.
        if (!isHost || _settingUp.value) return
        _settingUp.value = true
        app.scope.launch {
            // A thrown exception counts as an incomplete setup.
            val completed = runCatching { WinMemory.setupStandby() }.getOrDefault(false)
            // Check again in case the setup took effect despite reporting failure.
            standbyReady = completed || WinMemory.standbyReady()
            _settingUp.value = false
            val (title, text) = PcMemory.standbyText(standbyReady)
            app.popup(Popup(title, text, null))
            // Publishing is best effort, so the standby outcome popup is already shown before it.
            runCatching { publish() }
        }
    }
}
