package com.syvilix.desktop

import com.syvilix.buzzassistant.TurnStop
import kotlinx.coroutines.delay
import okhttp3.WebSocket

/** After [wait], re-sends the filter for [sub] on [socket], but only while that socket is still the
 *  current one and connected. */
private suspend fun StopWatcher.askAgain(wait: Long, sub: String, closedAt: Long, socket: WebSocket) {
    // Checking after the delay, not before, lets a socket that closed or was replaced while
    // waiting skip the re-send; the !! requires each filter builder to return non-null.
    delay(wait)
    synchronized(lock) { if (ws !== socket || !connected) return } // dropped/replaced, or not connected yet
    req(socket, sub, when (sub) {
        "memask" -> memAskFilter()
        "winask" -> winAskFilter()
        "live" -> TurnStop.liveFilter(keys.pubkeyHex, closedAt)
        else -> TurnStop.myDeletesFilter(keys.pubkeyHex, closedAt)
    }!!)
}
