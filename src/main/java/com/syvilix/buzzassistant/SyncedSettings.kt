/*
 * Builds, serializes and parses a settings snapshot as JSON. toJson writes a version marker, the
 * timestamp and each field, but leaves out phrases, frames and cancelled when they are null, so
 * parse can tell an absent field (null) from an empty one. parse reads the same shape back,
 * filters out unusable entries, and returns null if anything throws. mergeCancelled unions two
 * cancellation maps and then passes the result to TaskBoard.pruneCancelled.
 */
package com.syvilix.buzzassistant

import org.json.JSONArray
import org.json.JSONObject

/**
 * 跨设备同步的设置快照,d 标签固定为 [D_TAG]。
 */
data class SyncedSettings(
    val at: Long,
    val notify: Map<String, ChannelNotify> = emptyMap(),
    val muted: Set<String> = emptySet(),
    val aliases: Map<String, String> = emptyMap(),
    val photos: Map<String, String> = emptyMap(),
    val phrases: List<String>? = null, // null = 快照中无此字段
    val pins: List<Pin> = emptyList(), // 任务钉
    val frames: Map<String, String>? = null, // null = 快照中无此字段
    val cancelled: Map<String, Long>? = null, // 任务取消:d→取消时刻,null = 快照中无此字段
) {
    /** 任务钉。 */
    data class Pin(val id: String, val chat: String, val text: String, val at: Long)

    /**
     * notify values are written as enum names, and muted is sorted so that equal sets always
     * produce the same JSON text.
     */
    fun toJson(): String =
        JSONObject()
            .put("v", 1)
            .put("at", at)
            .put("notify", JSONObject(notify.mapValues { it.value.name }))
            .put("muted", JSONArray(muted.sorted()))
            .put("aliases", JSONObject(aliases))
            .put("photos", JSONObject(photos))
            .apply { phrases?.let { put("phrases", JSONArray(it)) } }
            .put("pins", pinsJson(pins))
            .apply { frames?.let { put("frames", JSONObject(it)) } }
            .apply { cancelled?.let { put("cancelled", JSONObject(it)) } }
            .toString()

    companion object {
        const val D_TAG = "lucas-ai-settings"

        /** cancelled 的两端并集(取各自的大值),再交给 TaskBoard.pruneCancelled 清理。 */
        fun mergeCancelled(
            mine: Map<String, Long>,
            theirs: Map<String, Long>?,
            nowSec: Long,
        ): Map<String, Long> {
            // If theirs is null it counts as empty, so the result is simply mine after pruning.
            val keys = mine.keys + (theirs ?: emptyMap<String, Long>()).keys
            // For each key the later time wins, and a missing side counts as 0. For example, mine
            // {a:5} and theirs {a:9, b:3} become {a:9, b:3} before pruning.
            return TaskBoard.pruneCancelled(
                keys.associateWith { maxOf(mine[it] ?: 0L, theirs?.get(it) ?: 0L) },
                nowSec,
            )
        }

        /** 默认快捷短语,每次读取时按当前语言生成。 */
        val DEFAULT_PHRASES: List<String>
            get() = listOf(
                zhEn("\u7ee7\u7eed", "Continue"),
                zhEn("\u5148\u505c\u4e00\u4e0b", "Stop for now"),
                zhEn("\u603b\u7ed3\u4e00\u4e0b\u4f60\u505a\u4e86\u4ec0\u4e48", "Summarize what you did"),
                zhEn("\u505a\u5b8c\u4e86\u544a\u8bc9\u6211", "Tell me when you're done"),
                zhEn("\u597d\uff0c\u7167\u4f60\u8bf4\u7684\u505a", "OK, do as you said"),
                zhEn("\u6709\u95ee\u9898\u5148\u95ee\u6211", "Ask me first if anything comes up"),
            )
        // Writes each pin with the same four keys that pinsOf reads back.
        fun pinsJson(pins: List<Pin>) = JSONArray().also { a ->
            pins.forEach {
                a.put(
                    JSONObject().put("id", it.id).put("chat", it.chat).put("text", it.text)
                        .put("at", it.at),
                )
            }
        }

        fun pinsOf(a: JSONArray?): List<Pin> =
            if (a == null) {
                emptyList()
            } else {
                (0 until a.length()).mapNotNull { i ->
                    a.optJSONObject(i)?.let {
                        // A pin with a blank or missing id is dropped, because optString returns
                        // an empty string for a missing key. A missing at becomes 0.
                        Pin(
                            id = it.optString("id"),
                            chat = it.optString("chat"),
                            text = it.optString("text"),
                            at = it.optLong("at"),
                        ).takeIf { p -> p.id.isNotBlank() }
                    }
                }
            }

        // getLong throws when "at" is missing or unreadable, so the whole snapshot is rejected and
        // parse returns null.
        fun parse(json: String): SyncedSettings? =
            try {
                val o = JSONObject(json)
                SyncedSettings(
                    at = o.getLong("at"),
                    notify =
                        parseMap(o, "notify")
                            .mapValues { ChannelNotify.of(it.value) }
                            .filterValues { it != ChannelNotify.ALL },
                    muted = o.optJSONArray("muted")?.let { a -> (0 until a.length()).map { a.getString(it) }.toSet() }.orEmpty(),
                    aliases = parseMap(o, "aliases"),
                    photos = parseMap(o, "photos"),
                    phrases = o.optJSONArray("phrases")?.let { a -> (0 until a.length()).map { a.getString(it) }.filter { it.isNotBlank() } },
                    pins = pinsOf(o.optJSONArray("pins")),
                    frames = if (o.has("frames")) parseMap(o, "frames") else null,
                    cancelled =
                        o.optJSONObject("cancelled")
                            ?.let { m -> m.keys().asSequence().associateWith { m.optLong(it) }.filterValues { it > 0 } },
                )
            } catch (e: Exception) {
                null
            }

        private fun parseMap(o: JSONObject, k: String): Map<String, String> {
            // A missing key, or one whose value is not an object, gives an empty map.
            val m = o.optJSONObject(k) ?: return emptyMap()
            return m.keys().asSequence().associateWith { m.getString(it) }
        }
    }
}
