package com.syvilix.desktop

import com.syvilix.buzzassistant.ErrorLog
import com.syvilix.buzzassistant.nostr.Keys
import java.io.File
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient

/**
 * The stop-watch process. See [StopWatcher] for the watcher itself; this object is the *process*:
 * one at a time per data directory (the lock), and memory-light (the heap cap + serial GC the
 * respawn sets).
 *
 * When this copy is the packaged launcher and the heap looks uncapped, [main] re-spawns the same
 * launcher with the JVM flags in `JAVA_TOOL_OPTIONS` and exits. The
 * `LUCASAI_STOPWATCH_CHILD` marker in the child's environment is what stops it re-spawning forever.
 */
object StopWatch {
    const val ARG = "--stop-watch"

    /** The marker that keeps the respawned child from respawning again. */
    const val CHILD_ENV = "LUCASAI_STOPWATCH_CHILD"

    /** 200 MB. A max heap above this makes [main] re-spawn with a small one. */
    const val HEAP_CAP_BYTES = 200L shl 20

    /**
     * The re-spawn command, or null when this copy should just run: a packaged launcher (not
     * `java`/`javaw`), the heap really uncapped, and no marker saying a previous copy already did this.
     * Pure but for [exists].
     */
    fun respawnCommand(
        maxHeap: Long,
        env: Map<String, String>,
        appPath: String?,
        command: String?,
        exists: (String) -> Boolean = { File(it).isFile },
    ): List<String>? {
        // A copy whose max heap is already at or under 200 MB, or that carries the child marker,
        // never re-spawns. Without the marker check, a child whose heap flag was not applied would
        // keep spawning copies of itself.
        if (maxHeap <= HEAP_CAP_BYTES || env.containsKey(CHILD_ENV)) return null
        // The jpackage app path is tried first, and the process's own command is the fallback. A
        // plain `java` run has neither as a usable launcher, so it runs in place.
        val candidate = listOf(appPath, command).firstOrNull { path ->
            if (path.isNullOrBlank() || !path.endsWith(".exe", ignoreCase = true)) return@firstOrNull false
            // Both separators are stripped so that Windows and forward-slash paths both reduce to
            // the bare file name before the lowercase comparison.
            val name = path.substringAfterLast('\\').substringAfterLast('/').lowercase()
            name != "java.exe" && name != "javaw.exe" && exists(path)
        } ?: return null
        return listOf(candidate, ARG)
    }

    /** Open the log, re-spawn with a small heap if needed, else [run]. */
    fun main(): Int {
        ErrorLog.install(File(dataDir, "errors.log"), "1.1.182")
        // A watch that is already running makes this copy a no-op, before any re-spawn.
        if (StopWatchLock.held(dataDir)) return 0
        val maxHeap = Runtime.getRuntime().maxMemory()
        val respawn = respawnCommand(
            maxHeap, System.getenv(),
            System.getProperty("jpackage.app-path"),
            ProcessHandle.current().info().command().orElse(null),
        )
        if (respawn != null) {
            try {
                ProcessBuilder(respawn)
                    .directory(java.io.File(respawn[0]).parentFile)
                    .redirectOutput(ProcessBuilder.Redirect.DISCARD)
                    .redirectError(ProcessBuilder.Redirect.DISCARD)
                    .apply {
                        // The child's JVM reads JAVA_TOOL_OPTIONS at start. With -Xmx96m its max
                        // heap falls under HEAP_CAP_BYTES, so the child does not re-spawn even
                        // apart from the marker.
                        environment()["JAVA_TOOL_OPTIONS"] =
                            "-Xmx96m -Xss512k -XX:+UseSerialGC " +
                            "-XX:TieredStopAtLevel=1 -XX:+ExitOnOutOfMemoryError"
                        environment()[CHILD_ENV] = "1"
                    }
                    .start()
                // The parent returns without taking the lock, leaving it free for the child to
                // acquire.
                return 0
            } catch (e: Exception) {
                // No re-spawn means this copy runs with whatever heap it has.
                ErrorLog.write("stop-watch: couldn't start the small-heap copy, running in this one", e)
            }
        } else if (maxHeap > HEAP_CAP_BYTES) {
            // Shifting right by 20 converts bytes to MB, so 4294967296 is reported as 4096.
            ErrorLog.write("stop-watch: running without a heap cap (max ${maxHeap shr 20} MB)")
        }
        val vault = if (Brand.kage) KageCompanies.open(Prefs(File(dataDir, "prefs.json"))) else Vault(dataDir)
        return run(dataDir, vault::load) { keys, dir ->
            val client = OkHttpClient.Builder()
                .pingInterval(30, TimeUnit.SECONDS)
                .build()
            val windows = (System.getProperty("os.name") ?: "").startsWith("Windows") && AgentHost.here
            StopWatcher(
                keys, client,
                StopWatchState(dir),
                appOpen = { AppWindow.running(dir) },
                boardFile = java.io.File(System.getProperty("user.home"), ".buzz/TASKS.md"),
                // Off Windows, or when this PC is not the agent host, there are no task ops.
                winTasks = if (windows) WinTaskOps() else null,
                askFile = java.io.File(dir, "win_task_ask.txt"),
                memory = if (windows) {
                    // Migrate the legacy prefs copy into the host memory store.
                    val store = MemoryStore(java.io.File(dir, "pc_memory.json"))
                    store.migrate(java.io.File(dir, "prefs.json"))
                    HostMemoryOps(store)
                } else null,
            ).start()
            // This latch is never counted down, so serve never returns and run keeps holding the
            // lock for the life of the process.
            java.util.concurrent.CountDownLatch(1).await()
        }
    }

    /**
     * Takes the lock, loads the key and serves. A copy that loses the lock exits quietly; an
     * unreadable or missing key is logged, not thrown.
     */
    fun run(dir: java.io.File, loadKey: () -> ByteArray?, serve: (Keys, java.io.File) -> Unit): Int {
        val lock = StopWatchLock(dir)
        if (!lock.acquire()) return 0  // a second copy is mute on purpose: one watch at a time
        try {
            // Any Throwable from loading the key becomes a log line and a null key, so the process
            // exits normally instead of crashing.
            val privateKey = try { loadKey() } catch (t: Throwable) {
                ErrorLog.write("stop-watch: key unreadable", t); null
            }
            if (privateKey == null) {
                ErrorLog.write("stop-watch: not paired on this PC (no key), not watching")
                // Returning here still passes through finally, so the lock is released.
                return 0
            }
            serve(Keys(privateKey), dir)
            return 0
        } finally {
            lock.release()
        }
    }
}
