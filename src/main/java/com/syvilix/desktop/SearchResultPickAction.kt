/*
 * Handles picking one search result by first asking the relay to load events around it, then
 * reporting its id and h.
 */
package com.syvilix.desktop

import com.syvilix.buzzassistant.nostr.Event

internal class SearchResultPickAction(
    private val app: DesktopApp,
    private val h: String,
    private val ev: Event,
    private val onPick: (String, String) -> Unit,
) : () -> Unit {
    override fun invoke() {
        app.relay.loadAround(h, ev.createdAt, ev.id)
        onPick(ev.id, h)
    }
}
