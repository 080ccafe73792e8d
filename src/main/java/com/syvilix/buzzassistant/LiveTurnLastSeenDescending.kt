package com.syvilix.buzzassistant

import java.util.Comparator

/** Orders live turns by lastSeen, most recent first. */
class LiveTurnLastSeenDescending : Comparator<LiveTurn> {
    /**
     * Arguments are swapped (b before a) so larger lastSeen sorts first.
     */
    override fun compare(a: LiveTurn, b: LiveTurn) = compareValues(b.lastSeen, a.lastSeen)
}
