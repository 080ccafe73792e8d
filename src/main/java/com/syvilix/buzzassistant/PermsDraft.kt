package com.syvilix.buzzassistant

// 권한 편집 초안. toPerms()로 저장용 KagePerms를 만든다.
data class PermsDraft(
    val use: Set<String>, val see: Set<String>, val channels: Set<String>,
    val topics: Set<String> = emptySet(),  // 선택된 토픽 id
) {
    // see에 없는 비서는 use로 켤 수 없다
    fun toggleUse(id: String, on: Boolean): PermsDraft =
        if (on && id !in see) this
        else copy(use = if (on) use + id else use - id)
    // see에서 빼면 use에서도 함께 뺀다
    fun toggleSee(id: String, on: Boolean): PermsDraft =
        if (on) copy(see = see + id)
        else copy(use = use - id, see = see - id)
    /**
     * Main is not protected here, unlike toggleTopic; toPerms adds it back anyway.
     */
    fun toggleChannel(id: String, on: Boolean): PermsDraft =
        copy(channels = if (on) channels + id else channels - id)
    // 토픽 토글: 켤 때 소속 채널을 함께 추가하고, 끌 때는 다른 켜진 토픽에도 속하지 않는
    // 채널만 뺀다. main은 항상 남긴다.
    fun toggleTopic(id: String, on: Boolean, inTopic: Collection<String>,
                    all: List<ChannelTopic>, main: String?): PermsDraft =
        if (on) copy(topics = topics + id, channels = channels + inTopic)
        else {
            // Channels still claimed by another selected topic; e.g. topics A{c1,c2} and B{c2},
            // turning A off removes only c1.
            val still = all.filter { topics.contains(it.id) && it.id != id }
                .flatMap { it.channels }.toSet()
            copy(topics = topics - id,
                 channels = channels - inTopic.filter { it !in still && it != main }.toSet())
        }

    // 이번 목록에 없는 비서·채널의 기존 값은 그대로 보존한다.
    // use/see/channels가 기본 상태와 같으면 null로 저장한다.
    fun toPerms(member: String, assistants: List<String>, channelIds: List<String>,
                main: String?, current: KagePerms?): KagePerms {
        // Stored ids outside this list are carried over unchanged, so editing from a partial list
        // loses nothing.
        val known = assistants.toSet()
        val keptSee = (current?.see ?: emptySet()).filter { it !in known }
        // With no stored use, the stored see stands in, so earlier visibility keeps its usage
        // rights; only ids outside the current list are kept.
        val keptUse = (current?.use ?: current?.see ?: emptySet()).filter { it !in known }
        val seeOut = see + keptSee
        val useOut = use + keptUse
        val chKnown = channelIds.toSet()
        // The main channel is always added, even when it was switched off in the draft or is
        // missing from the list.
        val chOut = channels + (current?.channels ?: emptySet()).filter { it !in chKnown } + setOfNotNull(main)
        // With an empty assistant list, use and see keep their stored values, since the draft
        // holds no assistants to judge.
        return KagePerms(
            member = member,
            use = if (assistants.isEmpty()) current?.use else useOut.takeIf { it != seeOut },
            see = if (assistants.isEmpty()) current?.see
                  else seeOut.takeUnless { keptSee.isEmpty() && see.containsAll(assistants) },
            channels = chOut.takeUnless { it == setOfNotNull(main) && topics.isEmpty() },
            topics = if (topics.isEmpty()) null else topics,
            layout = current?.layout,
        )
    }

    /**
     * A stored see of null means every assistant in the list is visible.
     */
    companion object {
        // 저장값 → 초안. 현재 비서·채널·토픽 목록에 있는 값만 남기고, see/use가 비어 있으면
        // 전체 비서로 본다. use는 see의 부분집합으로 맞추고, main 채널은 목록에 있으면 넣는다.
        fun from(p: KagePerms, assistants: List<String>, channelIds: List<String>, main: String?, topicIds: Collection<String> = emptyList()) = PermsDraft(
            use = if (p.see == null) (p.use ?: assistants.toSet()).intersect(assistants.toSet())
                  else (p.use ?: p.see!!).intersect((p.see ?: assistants.toSet()).intersect(assistants.toSet())),
            see = (p.see ?: assistants.toSet()).intersect(assistants.toSet()),
            channels = ((p.channels ?: emptySet<String>()).intersect(channelIds.toSet()) + setOfNotNull(main).intersect(channelIds.toSet())),
            topics = (p.topics ?: emptySet<String>()).intersect(topicIds.toSet()),
        )
    }
}
