/*
 * Opens the thread at root, or at the event's own id when root is null.
 */
package com.syvilix.desktop

import com.syvilix.buzzassistant.nostr.Event

class ThreadOpenCallback(
    private val onThread: (String) -> Unit,
    private val root: String?,
    private val ev: Event,
) : () -> Unit {
    override fun invoke() = onThread(root ?: ev.id)
}
