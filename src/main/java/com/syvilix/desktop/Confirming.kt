package com.syvilix.desktop

import com.syvilix.buzzassistant.nostr.Event

// Pending-send confirmation state.
data class Confirming(
    val event: Event, val chat: String, val draftKey: String,
    val raw: String, val files: List<Attachment>
)
