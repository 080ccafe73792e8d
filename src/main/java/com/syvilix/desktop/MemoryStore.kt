package com.syvilix.desktop

import com.syvilix.buzzassistant.ErrorLog
import com.syvilix.buzzassistant.PcMemory
import java.io.File
import org.json.JSONObject

/** The memory watch's durable state, kept as one JSON file. */
class MemoryStore(private val file: File) {

    /** Parsed state, or null when the file exists but cannot be read or parsed: put then writes
     *  nothing, rather than replacing the stored values with defaults. */
    @Synchronized private fun read(): JSONObject? =
        if (!file.exists()) JSONObject()
        else (try {
            JSONObject(file.readText())
        } catch (e: Throwable) {
            null
        })

    /**
     * Getters treat an unreadable file as empty, so they return zero or false defaults.
     */
    private fun readOrEmpty() = read() ?: JSONObject()

    @Synchronized private fun put(vararg kv: Pair<String, Any>) {
        // An unreadable file aborts the write so stored values are not replaced by defaults.
        val o = read() ?: return
        for ((k, v) in kv) o.put(k, v)
        try {
            StopWatchState.writeAtomically(file, o.toString())
        } catch (e: Throwable) {
            ErrorLog.write("电脑内存: ${file.name} not written", e)
        }
    }

    var auto: Boolean get() = readOrEmpty().optBoolean("auto"); set(v) = put("auto" to v)
    var autoAt: Long get() = readOrEmpty().optLong("auto_at"); set(v) = put("auto_at" to v)

    fun askDone(d: String): Long = readOrEmpty().optJSONObject("asks")?.optLong(d) ?: 0L

    /** Marks ask d as settled at [at]; each tag keeps its own mark. */
    @Synchronized fun doneAsk(d: String, at: Long) {
        // Merges into the existing asks object so other tags keep their marks.
        val a = readOrEmpty().optJSONObject("asks") ?: JSONObject()
        put("asks" to a.put(d, at))
    }

    /** Adds the sample to the stored history through PcMemory.addHistory and saves the result
     *  when its stamp moved. */
    @Synchronized fun history(pct: Int, now: Long): Pair<List<Int>, Long> {
        // With unreadable state the sample stands alone and nothing is saved.
        val o = read() ?: return listOf(pct) to now
        val lastAt = o.optLong("history_at")
        // Blank or non-numeric entries are dropped, so an empty history string parses to an empty
        // list.
        val parsed = o.optString("history").split(',').mapNotNull { it.trim().toIntOrNull() }
        val (h, at) = PcMemory.addHistory(parsed, lastAt, now, pct)
        // Writes only when addHistory moved the stamp, sparing a file write per sample.
        if (at != lastAt) put("history" to h.joinToString(","), "history_at" to at)
        return h to at
    }

    /** One-shot: copies the old prefs keys over only when this file is absent; an unreadable
     *  prefs file migrates nothing. */
    @Synchronized fun migrate(prefsFile: File) {
        // Any existing file, even an unreadable one, means migration has happened and is skipped.
        if (file.exists()) return
        val p = if (!prefsFile.exists()) JSONObject()
        else runCatching { JSONObject(prefsFile.readText()) }.getOrNull() ?: return
        // Missing prefs keys migrate as 0, false or an empty string.
        val asks = PcMemory.ASK_TAGS.associateWith { p.optLong("memory_ask_done_$it") }
        put(
            "history" to p.optString("memory_history"),
            "history_at" to p.optLong("memory_history_at"),
            "auto" to p.optBoolean("memory_auto"),
            "auto_at" to p.optLong("memory_auto_at"),
            "asks" to JSONObject(asks),
        )
    }

    companion object { const val NAME = "pc_memory.json" }
}
