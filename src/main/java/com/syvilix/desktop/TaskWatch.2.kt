package com.syvilix.desktop

import java.io.InputStream
import java.io.InputStreamReader
import java.util.Base64
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread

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
