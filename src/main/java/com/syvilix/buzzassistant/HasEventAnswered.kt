/*
 * Suspends run until another holder completes the shared deferred.
 */
package com.syvilix.buzzassistant

import kotlinx.coroutines.CompletableDeferred

internal class HasEventAnswered(private val done: CompletableDeferred<Unit>) {
    suspend fun run() {
        done.await()
    }
}
