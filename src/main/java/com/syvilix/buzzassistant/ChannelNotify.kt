package com.syvilix.buzzassistant

import com.syvilix.buzzassistant.nostr.Event

enum class ChannelNotify(private val zh: String, val icon: String, private val en: String) {
    ALL("所有消息", "🔔", "All messages"), MENTIONS("只有 @我", "@", "Only @me"), OFF("不通知", "🔕", "Off");
    val label get() = zhEn(zh, en)
    companion object {
        // Null or unknown names fall back to ALL, so a missing setting means every message
        // notifies.
        fun of(name: String?) = entries.firstOrNull { it.name == name } ?: ALL

        /** 按频道的通知档位判断这条消息要不要报。*/
        fun allows(mode: ChannelNotify, ev: Event, me: Set<String>) = when (mode) {
            ALL -> true
            OFF -> false
            // Only MENTIONS depends on the event's content; ALL and OFF ignore it.
            MENTIONS -> mentionsLucas(ev, me)
        }
    }
}
