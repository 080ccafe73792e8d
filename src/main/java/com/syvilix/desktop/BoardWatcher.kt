package com.syvilix.desktop

import com.syvilix.buzzassistant.RelayStatus
import com.syvilix.buzzassistant.TaskBoard
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import java.io.File

/** Polls the board file every 30 seconds and publishes it when its rows changed or at
 *  least every 10 minutes; errors are ignored. */
class BoardWatcher(private val file: File, private val app: DesktopApp) {
    suspend fun run() {
        var last: Any? = null
        var sentAt = 0L
        while (true) {
            try {
                if (file.isFile) {
                    // Seconds, matching the 600-second refresh window below.
                    val now = System.currentTimeMillis() / 1000
                    val b = TaskBoard.read(file.readText(), now)
                    // Republishes when rows differ, or after 600 seconds even if unchanged; the
                    // first pass always publishes because last starts null.
                    if (b.rows != last || now - sentAt >= TaskBoard.RESEND_SECS) {
                        // A publish before AUTH is dropped, so it waits for the relay to be connected.
                        app.relay.status.first { it == RelayStatus.CONNECTED }
                        app.relay.publishTaskBoard(b); last = b.rows; sentAt = now
                    }
                }
            } catch (_: Throwable) {}
            // Runs outside the try, so a failed read still waits before retrying.
            delay(TaskBoard.READ_SECS * 1000)
        }
    }
}
