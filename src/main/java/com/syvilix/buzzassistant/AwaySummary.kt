package com.syvilix.buzzassistant

import com.syvilix.buzzassistant.nostr.Event

/** 离开期间的汇总：总条数、每位发送者的条数、仍在等待回复的 Buzz。 */
data class AwaySummary(val total: Int, val bySender: List<Pair<String, Int>>, val waiting: List<Event>)
