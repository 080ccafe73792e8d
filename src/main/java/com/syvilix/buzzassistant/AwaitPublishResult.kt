package com.syvilix.buzzassistant

import kotlinx.coroutines.CompletableDeferred

// Suspends until the publish outcome (accepted flag and relay message) is completed.
suspend fun awaitPublishResult(d: CompletableDeferred<Pair<Boolean, String>>): Pair<Boolean, String> = d.await()
