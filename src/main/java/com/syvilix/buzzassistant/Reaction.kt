package com.syvilix.buzzassistant

/** 对一条消息的 emoji 反应。 */
data class Reaction(val id: String, val target: String, val pubkey: String, val emoji: String, val at: Long = 0)
