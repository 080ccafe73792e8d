package com.syvilix.desktop

import com.syvilix.buzzassistant.RelayClient
import com.syvilix.buzzassistant.WinTasks
import java.io.File
import java.io.InputStream
import java.io.InputStreamReader
import java.util.Base64
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/*
 * Windows Task Scheduler watcher. Reads the tasks every 2 min and publishes a
 * {at,tasks,done,host} snapshot; delete/recreate asks arriving over the relay are carried out
 * and the result is published with the next snapshot. Windows-only and AgentHost-gated
 * (host computer only).
 */
class TaskWatch(
    private val scope: CoroutineScope,
    private val relay: () -> RelayClient,
    internal val lastAsk: () -> Long,
    internal val setLastAsk: (Long) -> Unit,
    private val backupDir: File = File(System.getProperty("user.home"), ".buzz/tools/health/deleted_tasks"),
    private val ps: (String, Long, StringBuilder?) -> String? = ::powershell,
    private val onWindows: Boolean = (System.getProperty("os.name") ?: "").startsWith("Windows"),
    private val readJob: (String) -> String? = { p -> runCatching { File(p).readText() }.getOrNull() },
    private val isHost: Boolean = AgentHost.here,
    internal val pcName: String = AgentHost.name,
) {
    internal val ops = WinTaskOps(backupDir, ps, readJob = readJob)
    internal val lock = Mutex()
    // The last delete/recreate result; null until an action happens this session.
    @Volatile internal var done: WinTasks.Done? = null
    @Volatile private var lastAt = 0L

    constructor(app: DesktopApp) : this(
        app.scope, { app.relay },
        lastAsk = { maxOf(app.prefs.long(ASK_KEY), WinTaskAsk.read(File(dataDir, "win_task_ask.txt"))) },
        setLastAsk = { v ->
            app.prefs.put(ASK_KEY, v)
            WinTaskAsk.write(File(dataDir, "win_task_ask.txt"), v)
        },
    )

    internal fun now() = System.currentTimeMillis() / 1000

    fun start() {
        if (!onWindows || !isHost) return          // Windows-only, and only on the host computer
        scope.launch {
            while (true) {
                // Any failure is swallowed so the loop keeps scanning every 2 minutes.
                try { lock.withLock { publish() } } catch (_: Throwable) {}
                delay(2 * 60_000L)
            }
        }
        scope.launch {
            relay().winTaskAsk.collect { ask ->
                ask ?: return@collect
                val (at, action, name) = ask
                if (!WinTasks.askIsFor(ask.host, pcName)) return@collect            // addressed to this PC?
                // An ask is acted on once and only while fresh: its time must be newer than the
                // last handled one and at most 120 s old, so replays and stale asks after a
                // restart are ignored.
                if (at > lastAsk() && now() - at <= 120) {
                    // The ask is recorded before acting, so an action that throws is not retried.
                    setLastAsk(at)
                    // Holding the lock keeps the action and its published result from interleaving
                    // with the periodic scan.
                    lock.withLock {
                        done = ops.act(action, name)
                        try { publish() } catch (_: Throwable) {}
                    }
                }
            }
        }
    }

    /** A fresh scan, published right away. */
    fun refresh() {
        if (onWindows && isHost) {
            scope.launch { runCatching { lock.withLock { publish() } } }
        }
    }

    internal fun publish() {
        val list = ops.read() ?: return                    // nothing read → keep last report
        // Snapshot times strictly increase: two publishes in the same second get 100 then 101, so
        // each one stays distinct from the last even if the clock stands still.
        lastAt = maxOf(now(), lastAt + 1)
        relay().publishWinTasks(WinTasks(lastAt, list, done, pcName))
    }

    private companion object { const val ASK_KEY = "win_task_ask_done" }
}

/** Runs a PowerShell snippet and returns its stdout, or null on failure. */
internal fun powershell(script: String, timeoutSec: Long, err: StringBuilder? = null): String? {
    // The script is passed base64-encoded (UTF-16LE) via -EncodedCommand, so no quoting
    // or script file is needed; stdout is switched to UTF-8 first.
    val b64 = java.util.Base64.getEncoder().encodeToString(
        ("[Console]::OutputEncoding=[Text.Encoding]::UTF8; " + script)
            .toByteArray(Charsets.UTF_16LE))
    return runFor(listOf("powershell.exe", "-NoProfile", "-NonInteractive",
        "-ExecutionPolicy", "Bypass", "-EncodedCommand", b64), timeoutSec, err)
}

/**
 * Runs a process and returns its stdout, destroying it (and its whole process tree —
 * cmd.exe / PowerShell spawn children that a plain `destroy` would orphan) if it hangs
 * past the timeout. Output is drained on daemon threads: reading it inline would wedge
 * past the timeout on a child that inherits the pipe and outlives us
 * (`cmd /c start …`, a detached helper).
 */
internal fun runFor(command: List<String>, timeoutSec: Long, err: StringBuilder? = null): String? {
    // Drains a stream on a daemon thread; returns the collected text and that thread.
    fun read(from: InputStream): Pair<StringBuffer, Thread> {
        // StringBuffer is synchronized: the reader thread appends while the caller reads it after
        // join.
        val text = StringBuffer()
        return text to thread(isDaemon = true, name = "TaskWatch-read") {
            runCatching {
                InputStreamReader(from, Charsets.UTF_8).use { r ->
                    val buf = CharArray(8192)
                    while (true) {
                        val n = r.read(buf)
                        if (n < 0) break
                        text.append(buf, 0, n)
                    }
                }
            }
        }
    }

    val p = ProcessBuilder(command).redirectErrorStream(false).start()
    // Closing stdin up front keeps a child that reads input from waiting on us forever.
    runCatching { p.outputStream.close() }
    val (out, outDone) = read(p.inputStream)
    val (errOut, errDone) = read(p.errorStream)
    if (!p.waitFor(timeoutSec, TimeUnit.SECONDS)) return killTree(p, err)
    // Joins are bounded so a stream that never reaches EOF cannot block the caller.
    outDone.join(5000); errDone.join(5000)
    // A reader still alive means some process still holds the pipe open, so the tree is killed
    // rather than returning partial output.
    if (outDone.isAlive || errDone.isAlive) return killTree(p, err)
    // A nonzero exit yields null, with stderr (or a generic message if stderr is blank) put into
    // err.
    if (p.exitValue() != 0) { err?.append(errOut.toString().ifBlank { "失败" }); return null }
    return out.toString()
}

private fun killTree(p: Process, err: StringBuilder?): String? {
    // Descendants are killed first, while the parent is still alive to enumerate them; a failure
    // there still lets the parent be killed.
    runCatching { p.descendants().forEach { it.destroyForcibly() } }
    p.destroyForcibly()
    err?.append("超时")
    return null
}
