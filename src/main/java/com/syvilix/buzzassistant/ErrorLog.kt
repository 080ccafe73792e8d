/*
 * Appends timestamped, version-tagged entries, each with at most 25 stack-trace lines, to the file
 * set by install, which also puts a logging crash handler in front of any earlier default handler.
 * Before install, write, read and clear do nothing or return empty text.
 */
package com.syvilix.buzzassistant

import java.io.File
import java.io.PrintWriter
import java.io.StringWriter
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter

/**
 * Append-only debug log: uncaught crashes and anything passed to [write], kept
 * in a file that is cut back to its newer half once it outgrows [MAX_BYTES].
 */
object ErrorLog {

    private var file: File? = null
    private var version = ""
    private const val MAX_BYTES = 64 * 1024L

    fun install(logFile: File, appVersion: String, onCrash: () -> Unit = {}) {
        version = appVersion
        file = logFile
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        // Logs first, then runs onCrash with its failures swallowed, so the previous handler still
        // gets the crash.
        Thread.setDefaultUncaughtExceptionHandler { thread, error ->
            write("CRASH in ${thread.name}", error)
            try { onCrash() } catch (_: Exception) {}
            previous?.uncaughtException(thread, error)
        }
    }

    /**
     * Keeps each append and its trim together when several threads write.
     */
    @Synchronized
    fun write(what: String, error: Throwable? = null) {
        val f = file ?: return
        val stamp = LocalDateTime.now().format(DateTimeFormatter.ofPattern("MM-dd HH:mm:ss"))
        val detail = error?.let { StringWriter().also { w -> it.printStackTrace(PrintWriter(w)) }
            .toString().lines().take(25).joinToString("\n") }
        val entry = "[$stamp] [v$version] $what" + (detail?.let { "\n$it" } ?: "") + "\n"
        try {
            f.appendText(entry)
            // At 70,000 bytes, this keeps only the last 32,768 characters.
            if (f.length() > MAX_BYTES) f.writeText(f.readText().takeLast(MAX_BYTES.toInt() / 2))
        } catch (_: Exception) {}
    }

    fun read(): String = try {
        file?.takeIf { it.exists() }?.readText().orEmpty()
    } catch (_: Exception) {
        ""
    }

    fun clear() {
        file?.delete()
    }
}
