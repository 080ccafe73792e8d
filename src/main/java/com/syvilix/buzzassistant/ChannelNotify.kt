/*
 * Decides per channel whether an event should notify. of parses the stored mode name and allows
 * applies it. mentionsLucas and unreadMentions test and count messages that address one of the
 * given pubkeys.
 */
package com.syvilix.buzzassistant

import com.syvilix.buzzassistant.nostr.Event

enum class ChannelNotify(private val zh: String, val icon: String, private val en: String) {
    ALL("所有消息", "🔔", "All messages"), MENTIONS("只有 @我", "@", "Only @me"), OFF("不通知", "🔕", "Off");
    val label get() = zhEn(zh, en)
    companion object {
        // Unknown or null names fall back to ALL.
        fun of(name: String?) = entries.firstOrNull { it.name == name } ?: ALL

        /** 按频道的通知档位判断这条消息要不要报。*/
        fun allows(mode: ChannelNotify, ev: Event, me: Set<String>) = when (mode) {
            ALL -> true
            OFF -> false
            MENTIONS -> mentionsLucas(ev, me)
        }
    }
}

/** 是否算 @我：不是自己发的、不是手机端转来的汇报，且 p 标签里有我或正文含 @名字。*/
fun mentionsLucas(ev: Event, me: Set<String>) = ev.pubkey !in me
        && !ev.content.startsWith("📱 Mira 从") && (ev.tagValues("p").any { it in me }
        || ev.content.contains("@Mira", ignoreCase = true))

/** marker 之后、非回帖、未删、非空且 @我 的消息数；没有 marker 时为 0。*/
fun unreadMentions(messages: List<Event>, marker: Long?, me: Set<String>, deleted: Set<String> = emptySet()): Int =
        if (marker == null) 0 else messages.count {
            // Only events strictly after marker and without a thread root count, so an event at
            // exactly marker is excluded.
            it.createdAt > marker && threadRoot(it) == null
                    && it.id !in deleted && it.content.isNotBlank()
                    && mentionsLucas(it, me)
        }
