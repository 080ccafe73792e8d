package com.syvilix.buzzassistant

import androidx.compose.runtime.internal.StabilityInferred

/** 员工的 PC / 账号 / 团队 显示语义。
 *
 *  非 office：平铺一组，不按团队区分。
 *  office：按团队分组；各组的主机、账号、团队叫法可由 OurTeam.PC_GROUPS 覆盖。 */
object Pcs {
    /**
     * Declaration order sets the output order in grouped.
     */
    enum class Group {
        ORI, KAGE;
        /**
         * The list is read by index as zh/en pairs: 0–1 host, 2–3 account, 4–5 team. An override
         * from OurTeam.PC_GROUPS, keyed by the enum name, needs at least six entries or the
         * getters throw.
         */
        private val words get() = OurTeam.PC_GROUPS[name]
            ?: (if (this == ORI)
                    listOf("Ori 主机", "Ori Host", "主帐号", "Main account", "第一组", "Team 1")
                else
                    listOf("KAGE 主机", "KAGE Host", "第二个帐号", "Second account", "第二组", "Team 2"))
        /** 这一组的主机显示名（可由 OurTeam.PC_GROUPS 覆盖） */
        val pc get() = zhEn(words[0], words[1])
        /** 这一组的人当帐号叫的词 */
        val account get() = zhEn(words[2], words[3])
        /** 这一组作为团队的标签 */
        val team get() = zhEn(words[4], words[5])
    }

    /** 第二帐号的 pubkey 集（来自 OurTeam） */
    val KAGE_PEOPLE: Set<String> get() = OurTeam.KAGE_PEOPLE
    /** agent 归主团队还是 KAGE 团队 */
    fun ofAgent(pubkey: String): Group =
        if (pubkey.lowercase() in KAGE_PEOPLE) Group.KAGE else Group.ORI
    /** 给了 [users] 则按该名单判断；否则按 KAGE 团队归属判断 */
    fun onSecondAccount(pubkey: String, users: Set<String>?): Boolean =
        if (users != null) pubkey.lowercase() in users else ofAgent(pubkey) == Group.KAGE

    /** 主机名归属：ORI_HOSTS 里的=主帐号，其余=KAGE；空主机名归 Ori */
    val ORI_HOSTS = setOf("ORI-PC.EXAMPLE")
    /**
     * The host is uppercased before lookup, so ORI_HOSTS entries must be uppercase.
     * Whitespace-only names count as Ori.
     */
    fun ofHost(host: String): Group =
        if (host.isBlank() || host.uppercase() in ORI_HOSTS) Group.ORI else Group.KAGE

    /** 主机显示名：PC_GROUPS 配过该组或没有主机名时用组的主机名，否则用 [host] */
    fun pcLabel(g: Group, host: String?): String =
        if (g.name in OurTeam.PC_GROUPS || host.isNullOrBlank()) g.pc else host

    /** ours：按团队分组；否则平铺一组。空组都去掉 */
    fun <T> grouped(
        items: List<T>, ours: Boolean = Company.current.office, pubkey: (T) -> String): List<Pair<Group, List<T>>> =
        if (!ours) listOf(Group.ORI to items).filter { it.second.isNotEmpty() }
        else Group.entries.map { g -> g to items.filter { ofAgent(pubkey(it)) == g } }.filter { it.second.isNotEmpty() }

    /** 按主机分组：[where]=pubkey(小写)→主机标签，不在 [where] 里的归 [rest]。
     *  ours 为假或 [where] 为空时改按团队分组。
     *  返回 (标签, 项) 列表，空组去掉。 */
    fun <T> headed(
        items: List<T>, where: Map<String, String>, ours: Boolean = Company.current.office,
        rest: String = Group.ORI.pc, pubkey: (T) -> String
    ): List<Pair<String, List<T>>> = if (!ours || where.isEmpty())
        /**
         * This fallback labels groups with team names, not host names, and ignores rest.
         */
        grouped(items, ours, pubkey).map { it.first.team to it.second }
    else {
        // Lookup uses the lowercased pubkey, so keys in where must be lowercase to match. Items
        // with no key land under null and go to the rest bucket, which is always listed first. The
        // other labels follow in where's iteration order.
        val on = items.groupBy { where[pubkey(it).lowercase()] }   // null = 不在 where 里
        (listOf(rest to (on[null] ?: emptyList<T>()))
            + where.values.distinct().map { it to (on[it] ?: emptyList()) })
            .filter { it.second.isNotEmpty() }
    }
}
