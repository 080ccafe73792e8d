package com.syvilix.desktop

import com.syvilix.buzzassistant.ErrorLog
import java.io.File
import java.io.RandomAccessFile
import java.nio.channels.OverlappingFileLockException

/**
 * Detect a second launch from the datadir's marks.
 *
 *  - **Instance.** The predecessor's pid comes from `instance.pid`; that
 *    process must be alive.
 *  - **Mark.** If `instance.lock` can't be locked here, something holds it:
 *    the app is running. If it can, nobody holds it.
 *  - **Exe.** When `instance.lock` can't be opened, the pid's executable is
 *    matched against ours (see [sameExe]).
 */
object AppWindow {

    /** The datadir's marks say there is a running app. */
    fun running(dir: File, sameExe: (Long) -> Boolean = { this.sameExe(it) }): Boolean {
        // A missing, unreadable or non-numeric pid file means no running app.
        val pid = runCatching { File(dir, "instance.pid").readText().trim().toLong() }
            .getOrNull() ?: return false
        // A dead pid means a stale mark left by an app that has exited.
        if (!ProcessHandle.of(pid).map { it.isAlive }.orElse(false)) return false
        // The lock answers first; only when it can't be opened does the executable comparison
        // decide.
        return lockHeld(File(dir, "instance.lock")) ?: sameExe(pid).also { ok ->
            ErrorLog.write("stop-watch: can't open instance.lock, pid $pid ${if (ok) "taken as the app" else "isn't the app"}")
        }
    }

    /** Is the pid's process the same as ours, or a recycled pid? Unknown → believe it. */
    private fun sameExe(pid: Long): Boolean {
        // If either command path is unknown, the pid is taken as the app.
        val mine = ProcessHandle.current().info().command().orElse(null) ?: return true
        val theirs = ProcessHandle.of(pid)
            .flatMap { it.info().command() }.orElse(null) ?: return true
        return mine.equals(theirs, ignoreCase = true)
    }

    /** Does something hold `instance.lock`? null if the file can't be opened. */
    private fun lockHeld(f: File): Boolean? =
        try {
            // A null from tryLock means another process holds the lock.
            RandomAccessFile(f, "rw").use { raf ->
                val l = raf.channel.tryLock() ?: return true
                // The lock is only probed, then released at once so the running app can still take
                // it.
                l.release(); false
            }
        } catch (e: OverlappingFileLockException) {
            true
        } catch (e: Exception) {
            null
        }
}
