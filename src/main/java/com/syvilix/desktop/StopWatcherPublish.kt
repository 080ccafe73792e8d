package com.syvilix.desktop

import kotlinx.coroutines.CompletableDeferred

/** Waits for the outcome of one Turn publish. */
private suspend fun StopWatcher.publishAwait(d: CompletableDeferred<Boolean>): Boolean =
    d.await()
