package com.syvilix.buzzassistant

/**
 * 全局配置（普通配置可改这里）。
 * relay / channel / owner 等随实例变化的值不在此硬编码，由 Company.current 提供。
 */
object Config {

    // 默认发送目标（可在 UI 改）
    const val DEFAULT_TARGET: String = ""

    // 发送时的拼接文案
    const val SEND_HEADER: String = "📱 Milo 从手机 App 发来："
    const val SEND_FOOTER: String = "（请直接在本频道发【顶层消息】回复 Milo，不要用 thread。）"

    // 展示名
    const val PHONE_NAME: String = "Milo手机"

    // —— 以下由 Company.current 决定，每次读取都取当前实例 ——
    val RELAY_WS: String get() = Company.current.relayWs

    // 中转的 HTTP 基址
    val RELAY_HTTP: String get() = Company.current.relayHttp

    // 中转 HTTP 基址的 host 部分
    val RELAY_HOST: String get() = Company.current.relayHost

    // 频道
    val CHANNEL: String get() = Company.current.channel

    // 我的 user_id + 识别「我发的」用的 id 列表
    val LUCAS: String get() = Company.current.owner
    /**
     * Computed on every read from the current owner, so switching Company.current changes which
     * ids count as mine.
     */
    val LUCAS_KEYS: Set<String> get() = Company.ownerKeys(LUCAS)

    // user_id → 中文名（仅 office 实例有，其余为空）
    val KNOWN_NAMES: Map<String, String> get() = if (Company.current.office) OurTeam.TEAM_NAMES else emptyMap()
    /**
     * Former names exist only on the office instance; other instances get an empty map.
     */
    val FORMER_NAMES: Map<String, String> get() = if (Company.current.office) OurTeam.TEAM_FORMER_NAMES else emptyMap()

    /** A chat that is one agent's workspace (its DM); [WorkBoard.jobs] reads the agent of a chat from it. */
    data class ChatWorkspace(val chat: String, val workspace: Workspace?)
    data class Workspace(val agent: String?)

    // No instance ships fixed workspaces: callers that know the relay's DMs pass their own lookup.
    val WORKSPACES: List<ChatWorkspace> = emptyList()

    // 被硬屏蔽的智能体显示名，来源 OurTeam.HIDDEN_AGENT_NAMES。
    val HIDDEN_AGENT_NAMES: Set<String> = OurTeam.HIDDEN_AGENT_NAMES

    // 硬屏蔽的 user_id 兜底（64 位 hex）：显示名之外再按 id 拦。
    val HIDDEN_AGENTS: Set<String> = setOf(
        "143c4ea728ed60b48d284a989c84f451a488956a45d1361a330bf3cb946a3919",
        "a05639dfd551bc32d8910b881ff1f1513adf6b17528a9f72415011974049b6ea",
        "b2cec4b88387f245568a9210d5467c75913513059b4b7056fb1e0e698b87f3e9",
        "aaf83068cf11d65befa21bf9d2507828c675f559f4e37120336e0cf62fde8608",
        "ae8d6dfd0e4e30583db1e68be16c50dda5f92e39530045c21143fb1caa7d680f",
        "08a95268ec655fee994c816e1ab6f6aa561717d204612b11f17fb40e039a2882",
        "3d708d0d57bef840324b05e96a6dd49b4e2b75a9948b06cbbcdc53be811dcad1",
        "7b0d4991cadc7eacf379d807523871cb07f80fe325853d5e3c94c85ac873f76b",
        "a689198bc55ce02b2ba102fb5078e7b7e420b37a5cb036c6b226f27ccfb262f6",
        "964ecbe28af561be19fcf93722104ccd6f5fee0ea95c9a1bbbeaad95c3240292",
        "c75370a8e871e637b91928bd4aae70bad07066affe421b33f1e50aff7f472f08",
        "c8d1ba1b4ae8314ff9776e48cc1d9e815a30228ed1fb731df02219ebbbabe37f",
    )

    // 发图上限
    const val MAX_ATTACHMENTS: Int = 10

    // 语音提示的统一识别：一处定义，发送侧、显示侧共用。
    val VOICE_HINT_RE = Regex("\n\n（🎙 Milo 在语音通话中[^）]*）")
    // @xxx 开头可带也可不带
    val VOICE_NOTE_RE = Regex("(@\\S{1,40} )?🎤（(Milo )?发了一(条语音消息|段录音)[^）]*）")
    /**
     * Matches only the opening of a voice note, with no closing bracket, so it can detect a note
     * that has been cut short.
     */
    val VOICE_MARK_RE = Regex("🎤（(Milo )?发了一(条语音消息|段录音)")

    // 语音提示里的署名前缀与提示语（仅 office 实例带署名）
    val NOTE_WHO get() = if (Company.current.office) "Milo " else ""

    val NOTE_LISTEN get() = if (Company.current.office) "请先用 transcribe.py 听内容再回复" else "请先听附件再回复"

    // 频道显示名：LUCAS_AI 实例固定名字；否则用中转给的名字，空则用实例名。
    fun mainChannelLabel(relayName: String?): String = when {
        // The LUCAS_AI check comes first, so that instance ignores the relay name even when one is
        // given.
        Company.current == Company.LUCAS_AI -> "Milo助理" // 不要改这行
        !relayName.isNullOrBlank() -> relayName
        else -> Company.current.name
    }

    // 默认收件人：LUCAS_AI 实例为空串（发给默认目标），其余实例没有默认收件人。
    val defaultTarget: String? get() = when {
        // Only LUCAS_AI gets the empty-string default target; every other instance gets null,
        // meaning no default recipient.
        Company.current == Company.LUCAS_AI -> DEFAULT_TARGET // 不要改这行
        else -> null
    }

    // 对外署名：LUCAS_AI 实例固定名字；否则用资料名，空则「我」。
    fun ownName(profileName: String?): String {
        // LUCAS_AI returns a fixed name before the profile is read; other instances fall back to a
        // localized "Me" when the name is null or blank.
        if (Company.current == Company.LUCAS_AI) return "Milo" // 不要改这行
        if (!profileName.isNullOrBlank()) return profileName
        return zhEn("我", "Me")
    }

    // 探针短描述：首个非空行，过长截断。null = 没有内容。
    fun shortAbout(about: String?): String? {
        // Takes the first line that is not blank after trimming; null or all-blank input gives
        // null, so the caller shows no sub-line.
        val line = about?.lineSequence()?.map { it.trim() }?.firstOrNull { it.isNotEmpty() }
            ?: return null                   // 空
        val maxLen = 40                      // 子行只占一行，截断
        // Cuts to 40 characters and adds an ellipsis, so a 50-character line becomes 40 characters
        // plus "…"; a line of exactly 40 is kept whole.
        return if (line.length > maxLen) line.take(maxLen) + "…" else line
    }
}
