/*
 * Serializes, parses and edits a list of topics that group conversation ids. Every editing helper
 * returns a new list built with map, filter or plus. Reads and writes go through a version-1 JSON
 * envelope. `layout` and `people` give each id to the earliest declared topic that lists it and
 * put the rest in a trailing ungrouped bucket. `putIn` and `setChannels` strip a channel from the
 * other topics when they assign it.
 */
package com.syvilix.buzzassistant

import androidx.compose.runtime.internal.StabilityInferred
import org.json.JSONArray
import org.json.JSONObject

/**
 * 自定义主题：一个主题把若干会话（频道 / DM）归到一起。频道可以任意进出主题，
 * 主题也可增删改、折叠。
 *
 * 纯逻辑层。归属规则：一个会话至多属于一个主题；扁平列表仍是顺序来源——主题只是给
 * 每个会话指定一个 section，不重排频道本身。
 */
@StabilityInferred(parameters = 1)
object ChannelTopics {
    /** 主题分组槽的 d 标签（hive 频道）。 */
    const val D_TAG = "lucas-ai-channel-topics"

    /** DM 会话的主题分组槽的 d 标签。 */
    const val DM_D_TAG = "kage-dm-topics"

    /** 序列化主题列表（[at] 为时间戳）。 */
    fun toJson(at: Long, topics: List<ChannelTopic>): String {
        val arr = JSONArray()
        topics.forEach { t ->
            arr.put(
                JSONObject()
                    .put("id", t.id)
                    .put("name", t.name)
                    .put("folded", t.folded)
                    .put("channels", JSONArray(t.channels))
            )
        }
        // `parse` accepts only v == 1, so changing this number makes every stored slot unreadable.
        return JSONObject().put("v", 1).put("at", at).put("topics", arr).toString()
    }

    /** 解析本槽；格式不对(或版本不识别)返回 null。 */
    fun parse(json: String): Pair<Long, List<ChannelTopic>>? = try {
        // Malformed JSON throws here, and the catch turns it into null.
        val o = JSONObject(json)
        // `optInt` yields 0 when "v" is missing, so version-less objects are rejected too.
        if (o.optInt("v") != 1) null else {
            val arr = o.optJSONArray("topics") ?: JSONArray()
            // A missing "at" reads as 0.
            val at = o.optLong("at")
            // Array items that are not objects are skipped rather than failing the whole parse.
            val topics = (0 until arr.length()).mapNotNull { i ->
                val t = arr.optJSONObject(i) ?: return@mapNotNull null
                val ch = t.optJSONArray("channels") ?: JSONArray()
                // A blank id returns null from the `mapNotNull` lambda, dropping the topic.
                // Channel ids are stripped of blanks and duplicates.
                ChannelTopic(
                    id = t.optString("id").ifBlank { return@mapNotNull null },
                    name = t.optString("name"),
                    channels = (0 until ch.length()).map { ch.optString(it) }.filter { it.isNotBlank() }.distinct(),
                    folded = t.optBoolean("folded"),
                )
            }
            at to topics
        }
    } catch (_: Exception) { null }

    /**
     * 渲染列表用的主题分组：按主题声明顺序，列出它下面存在于 [channels] 中的频道（不在里面的
     * 被略过），最后一组 topic=null 装「未分组」。空主题也返回。每个频道只落进声明在前的那个主题。
     */
    fun layout(
        channels: Map<String, String>,
        order: List<String>,
        topics: List<ChannelTopic>,
    ): List<ChannelSection> {
        val placed = HashSet<String>()
        // `containsKey` runs before `placed.add`, so absent ids are never marked. `add` returns
        // false for an id already placed. For example, with A=[x] and B=[x,y], A gets x and B gets
        // only y.
        val sections = topics.map { topic ->
            val chs = topic.channels.filter { channels.containsKey(it) && placed.add(it) }
            // `getValue` cannot fail because the filter kept only keys present in `channels`.
            ChannelSection(topic, chs.map { it to channels.getValue(it) })
        }
        val rest = orderChannels(channels, order).filter { it.first !in placed }
        // The ungrouped section is appended even when it is empty.
        return sections + ChannelSection(null, rest)
    }

    /** 新建一个主题（基于时间戳的 id，末尾追加）。 */
    fun newTopic(topics: List<ChannelTopic>, name: String, id: String = "t" + System.currentTimeMillis().toString(36)): List<ChannelTopic> =
        topics + ChannelTopic(id, name.trim(), emptyList())

    /** 重命名。 */
    fun rename(topics: List<ChannelTopic>, id: String, name: String): List<ChannelTopic> =
        topics.map { if (it.id == id) it.copy(name = name.trim()) else it }

    /** 删除主题（其下频道顺着回到「未分组」）。 */
    fun delete(topics: List<ChannelTopic>, id: String): List<ChannelTopic> =
        topics.filter { it.id != id }

    /** 折叠/展开切换。 */
    fun toggleFold(topics: List<ChannelTopic>, id: String): List<ChannelTopic> =
        topics.map { if (it.id == id) it.copy(folded = !it.folded) else it }

    /** 把主题按 [by] 移动位置（见 [moveInOrder]）。 */
    fun moveTopic(topics: List<ChannelTopic>, id: String, by: Int): List<ChannelTopic> {
        val reordered = moveInOrder(topics.map { it.id }, id, by)
        // Each reordered id maps back to the first topic carrying it.
        return reordered.map { rid -> topics.first { it.id == rid } }
    }

    /** 把频道放进主题 [to]（从别处摘走；null = 移到「未分组」）。[at] 为主题内插入下标（缺省追末尾）。 */
    fun putIn(topics: List<ChannelTopic>, channel: String, to: String?, at: Int? = null): List<ChannelTopic> =
        topics.map { t ->
            val without = t.channels - channel
            // When `to` is null or matches no id, the channel is only removed, which leaves it
            // ungrouped.
            if (t.id == to) {
                // Out-of-range indices are clamped. With 3 remaining channels, at=5 gives 3 (the
                // end) and at=-1 gives 0.
                val idx = (at ?: without.size).coerceIn(0, without.size)
                t.copy(channels = without.toMutableList().apply { add(idx, channel) })
            } else t.copy(channels = without)
        }

    /**
     * 一次性设定主题 [id] 收下的频道集合（多选面板用）：在它下面已有而被去掉的频道会顺势
     * 回到「未分组」；其它主题里与这些重复的被摘走（一个频道只属一个主题）。只动
     * [topics]，不改它们各自原有的相对顺序。
     */
    fun setChannels(topics: List<ChannelTopic>, id: String, chosen: List<String>): List<ChannelTopic> =
        topics.map { t ->
            if (t.id == id) {
                val kept = t.channels.filter { it in chosen }
                val added = chosen.filter { it !in t.channels }.distinct()
                // Existing order is kept, and new picks follow in chosen order. For example,
                // [a,b,c] with chosen [c,d,a] becomes [a,c,d].
                t.copy(channels = kept + added)
            } else t.copy(channels = t.channels.filter { it !in chosen })
        }

    /** 频道属于哪个主题（null = 未分组）。 */
    fun topicOf(topics: List<ChannelTopic>, channel: String): ChannelTopic? =
        topics.firstOrNull { channel in it.channels }

    /** 按主题声明顺序把 [ordered] 分进各主题（每项只落进它所属的那个主题）；
     *  其余按原顺序放在第二个 List 里。 */
    fun people(
        ordered: List<String>,
        topics: List<ChannelTopic>,
    ): Pair<List<Pair<ChannelTopic, List<String>>>, List<String>> {
        val placed = HashSet<String>()
        // The `topicOf` check places an id only under the first topic listing it. `placed.add`
        // keeps a repeated entry in `ordered` from appearing twice.
        val sections = topics.map { topic ->
            val names = ordered.filter { it in topic.channels && topicOf(topics, it)?.id == topic.id && placed.add(it) }
            topic to names
        }
        // Leftovers keep their order from `ordered`.
        val rest = ordered.filter { it !in placed }
        return sections to rest
    }
}
