/*
 * Central fixed settings kept in one singleton: room labels, name, alias and owner tables, flags,
 * titles and event tags, all read as constants. Every map, list and set here is empty, so any
 * lookup into them finds no match.
 */
package com.syvilix.buzzassistant

object OurTeam {
    val ROOM_LABELS: Map<String, String> = emptyMap()

    val ROOM_KEYS: Map<String, List<String>> = emptyMap()

    val LOOKS: List<Pair<String, String>> = emptyList()

    val CREDITS: List<Office.Credit> = emptyList()

    val PROP_CREDITS: List<Office.Credit> = emptyList()

    const val WAKE_DEFAULT: String = ""

    val TASK_OWNERS: List<Pair<String, String>> = emptyList()

    val TASK_SUFFIX_OWNERS: List<Pair<String, String>> = emptyList()

    val TASK_OWNER_KEYS: Map<String, String> = emptyMap()

    val TASK_OLD_NAMES: List<Pair<String, String>> = emptyList()

    val TEAM_NAMES: Map<String, String> = emptyMap()

    val TEAM_FORMER_NAMES: Map<String, String> = emptyMap()

    val SPELLINGS: Map<String, List<String>> = emptyMap()

    val ANIME_REAL_NAMES: Set<String> = emptySet()

    val MENTION_ALIASES: Map<String, String> = emptyMap()

    val HIDDEN_AGENT_NAMES: Set<String> = emptySet()

    val SHARE_MENTION_NAMES: List<String> = emptyList()

    val PC_GROUPS: Map<String, List<String>> = emptyMap()

    const val LUCAS_AI_RELAY: String = ""

    const val LUCAS_AI_CHANNEL: String = ""

    /**
     * Both flags are compile-time true, so code that tests them always takes the true branch.
     */
    const val MAIN_FIVE_HOUR_LINE: Boolean = true

    const val QUOTA_TRIM: Boolean = true

    // d tags of the PC usage events
    const val USAGE_D_TAG: String = "kage-pc-usage"

    /**
     * Each usage event kind gets its own d tag built on the USAGE_D_TAG prefix, so replaceable
     * events of one kind and author don't overwrite each other.
     */
    const val USAGE_KAGE_D_TAG: String = "kage-pc-usage-kage"

    const val USAGE_REFRESH_D_TAG: String = "kage-pc-usage-refresh"

    const val USAGE_STATUS_D_TAG: String = "kage-pc-usage-status"

    const val PIPELINE_TITLE: String = "流水线"

    const val BOSS: String = ""

    const val BOARD_NAME: String = "任务看板"

    const val DEFAULT_TARGET: String = ""

    val KAGE_PEOPLE: Set<String> = emptySet()

    val ONE_PIECE_LOOKS: Set<String> = emptySet()

    val BIG_LOOKS: Set<String> = emptySet()

    val EXACT_LOOKS: Map<String, String> = emptyMap()

    val EXACT_BOSS: Set<String> = emptySet()

    const val EXACT_BOSS_ROOM: String = "BOSS"

    const val BUILDING: Boolean = false

    /**
     * Maps a key to a pair of a string and an IntArray; since the map is empty, any lookup yields
     * null.
     */
    val RENUMBERED_LOOKS: Map<String, Pair<String, IntArray>> = emptyMap()

    val OWN_DEFAULT_FRAMES: Map<String, String> = emptyMap()
}
