package com.syvilix.buzzassistant

import kotlinx.coroutines.CompletableDeferred

// Suspends until the search signals completion.
suspend fun awaitSearchDone(done: CompletableDeferred<Unit>) {
  // Never times out; suspends until completed or the caller is cancelled.
  done.await()
}
