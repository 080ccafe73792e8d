package com.syvilix.desktop

import com.syvilix.buzzassistant.ErrorLog
import java.io.File
import java.nio.file.FileSystems
import java.nio.file.StandardWatchEventKinds
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext

/** Watches the usual Windows screenshot folders and offers each new image file to a callback. */
object Screenshots {

    /** The common Windows screenshot locations that exist on this machine (first-match per folder). */
    fun folders(): List<File> {
        val home = System.getProperty("user.home")
        val oneDrive = System.getenv("OneDrive")
        // Duplicates by canonical path are dropped so one folder is never registered twice.
        return listOfNotNull(
            "$home\\Pictures\\Screenshots",
            "$home\\Pictures\\屏幕截图",
            oneDrive?.let { "$it\\Pictures\\Screenshots" },
            oneDrive?.let { "$it\\图片\\屏幕截图" },
            oneDrive?.let { "$it\\Pictures\\屏幕截图" }
        ).map { File(it) }.filter { it.isDirectory }.distinctBy { it.canonicalPath }
    }

    /** Suspends while watching; calls [onNew] with each new image file. Cancel to stop. */
    suspend fun watch(onNew: (File) -> Unit) = withContext(Dispatchers.IO) {
        val dirs = folders()
        if (dirs.isEmpty()) return@withContext              // nothing to watch on this machine
        val images = setOf("png", "jpg", "jpeg")
        FileSystems.getDefault().newWatchService().use { ws ->
            val keys = dirs.associateBy { it.toPath().register(ws, StandardWatchEventKinds.ENTRY_CREATE) }
            val seen = HashSet<String>()                    // paths already offered
            while (isActive) {
                // The one-second poll timeout lets the loop check isActive, so cancelling ends the
                // watch within about a second.
                val key = ws.poll(1, TimeUnit.SECONDS) ?: continue
                val dir = keys[key]
                for (ev in key.pollEvents()) {
                    val f = File(dir, ev.context().toString())
                    // Only png, jpg and jpeg names pass, matched case-insensitively; the seen set
                    // makes a path that is created again after deletion go unoffered.
                    if (f.extension.lowercase() in images && seen.add(f.absolutePath)) {
                        delay(700)                          // short pause before offering the new file
                        // A failing callback is logged and the watch goes on with the next file.
                        try { onNew(f) } catch (x: Exception) { ErrorLog.write("screenshot offer failed", x) }
                    }
                }
                // Without reset the key stops delivering events, so that folder would go silent
                // after its first batch.
                key.reset()
            }
        }
    }
}
