package com.syvilix.desktop

import java.io.File
import java.nio.ByteBuffer
import java.nio.channels.FileChannel
import java.nio.channels.OverlappingFileLockException
import java.nio.file.StandardOpenOption

/**
 * The stop-watch mutex: at most ONE copy of the watcher per data directory.
 *
 * An OS file lock, not "is the process up": file locks are kernel-held and die with the process,
 * and the holder's pid is written into the file.
 */
class StopWatchLock(dir: java.io.File) {
    val file = java.io.File(dir, NAME)
    private var channel: java.nio.channels.FileChannel? = null
    private var lock: java.nio.channels.FileLock? = null

    /** True when we own the watch; false means another live copy already does. */
    fun acquire(): Boolean {
        return try {
            val c = FileChannel.open(
                file.toPath(), StandardOpenOption.CREATE,
                StandardOpenOption.READ, StandardOpenOption.WRITE,
            )
            // One byte at LOCK_AT, past the pid text, rather than a lock on the start of the file.
            val l = try { c.tryLock(LOCK_AT, 1, false) } catch (e: OverlappingFileLockException) { null }
            if (l == null) {
                // The losing channel is closed so no file handle is left open.
                c.close(); false
            } else {
                // The file is truncated and the pid written only after the lock is won, so a copy
                // that loses never wipes the holder's pid.
                c.truncate(0L)
                c.write(ByteBuffer.wrap(ProcessHandle.current().pid().toString().toByteArray()), 0L)
                // Forcing the write lets pid() in another process read the new pid.
                c.force(false)
                channel = c
                lock = l
                true
            }
        } catch (e: Exception) {
            com.syvilix.buzzassistant.ErrorLog.write("stop-watch: can't open $NAME", e)
            false
        }
    }

    /** Release the lock and close the channel; failures are ignored. */
    fun release() {
        runCatching { lock?.release() }
        runCatching { channel?.close() }
        lock = null
        channel = null
    }

    companion object {
        const val NAME = "stopwatch.lock"
        /** Past every byte the pid line will ever hold. */
        private const val LOCK_AT = 1L shl 20

        /**
         * Returns null when the file is missing, empty or not a number.
         */
        fun pid(dir: java.io.File): Long? =
            runCatching { java.io.File(dir, NAME).readText().trim().toLong() }.getOrNull()

        /** True when another copy holds the lock in [dir]. */
        fun held(dir: File): Boolean {
            val f = File(dir, NAME)
            if (!f.exists()) return false
            return try {
                // Opening without CREATE means an absent file reads as not held. A lock that
                // succeeds is released at once, so probing never takes ownership.
                FileChannel.open(f.toPath(), StandardOpenOption.READ, StandardOpenOption.WRITE).use { c ->
                    val l = c.tryLock(LOCK_AT, 1, false)
                    if (l == null) {
                        true
                    } else {
                        l.release()
                        false
                    }
                }
            } catch (e: OverlappingFileLockException) {
                // The lock is already held inside this JVM.
                true
            } catch (e: Exception) {
                // Any other failure is treated as not held.
                false
            }
        }
    }
}
