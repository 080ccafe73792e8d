package com.syvilix.desktop

import kotlinx.coroutines.delay

/** Reconnects after [wait] if the watcher is still wanted and no socket is open. */
private suspend fun StopWatcher.droppedAfter(wait: Long) {
    delay(wait)
    // Checks under the lock, so a socket opened meanwhile isn't doubled.
    synchronized(lock) { if (wanted && ws == null) open() }
}
