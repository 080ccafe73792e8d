package com.syvilix.desktop

import com.syvilix.buzzassistant.LiveTurn
import java.io.File
import java.nio.file.AtomicMoveNotSupportedException
import java.nio.file.Files
import java.nio.file.StandardCopyOption

/**
 * What the stop-watch has already stopped, kept in stopwatch.json so it survives a restart.
 * Entries older than a day are dropped on every save, and the file is rewritten whole through a
 * temporary file and a rename.
 */
class StopWatchState(dir: java.io.File) {
    val file = java.io.File(dir, NAME)
    /** Turn key → when it was stopped (epoch seconds). */
    private val stopped = LinkedHashMap<String, Long>()
    private val startedAt = System.currentTimeMillis() / 1000
    private var lastStop: String? = null

    init {
        runCatching {
            if (file.exists()) {
                val o = org.json.JSONObject(file.readText())
                // A file without "stopped" loads with an empty map.
                o.optJSONObject("stopped")?.let { s ->
                    s.keys().forEach { k -> stopped[k] = s.getLong(k) }
                }
                lastStop = o.optString("last_stop").takeIf { it.isNotBlank() }
            }
        }.onFailure {
            com.syvilix.buzzassistant.ErrorLog.write("stop-watch: stopwatch.json unreadable, starting fresh", it)
        }
    }

    @Synchronized fun wasStopped(key: String): Boolean = key in stopped
    @Synchronized fun markStopped(key: String, chat: String, at: Long) {
        stopped[key] = at
        lastStop = "$key @ $chat"
        // Passing at as now makes the pruning relative to this stop's time.
        save(at)
    }

    /** Drop anything a day old, then rewrite the file whole. */
    @Synchronized
    fun save(now: Long = System.currentTimeMillis() / 1000) {
        // 86400 seconds is one day. An entry stopped at 1000 survives a save at 87400 and is
        // dropped at 87401.
        stopped.entries.removeAll { (now - it.value) > 86400L }
        val o = org.json.JSONObject()
            .put("pid", ProcessHandle.current().pid())
            .put("started_at", startedAt)
            .put("saved_at", now)
            .put("stopped", org.json.JSONObject(stopped))
        lastStop?.let { o.put("last_stop", it) }
        writeAtomically(file, o.toString(2))
    }

    companion object {
        const val NAME = "stopwatch.json"
        /**
         * Turns from different agents with the same turnId get different keys.
         */
        fun key(t: LiveTurn): String = "${t.agent}/${t.turnId}"

        /** Write to a temporary file, then move it over [f], atomically where the file system can. */
        fun writeAtomically(f: File, text: String) {
            // The temporary file sits beside the target, so the move is a rename within one file
            // system.
            val tmp = File(f.parentFile, f.name + ".tmp")
            tmp.writeText(text)
            try {
                Files.move(tmp.toPath(), f.toPath(), StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING)
            } catch (e: AtomicMoveNotSupportedException) {
                // Here a reader may briefly see the replace happen non-atomically.
                Files.move(tmp.toPath(), f.toPath(), StandardCopyOption.REPLACE_EXISTING)
            }
        }
    }
}
