package com.syvilix.buzzassistant

/**
 * Translates the host's Chinese words for display.
 *
 * Only known strings are translated: the fixed phrases below, the reason prefixes, and the few reasons
 * that carry a value, where only the sentence around the value is translated.
 *
 * A string we do not know stays exactly as the host wrote it.
 */
object HostWords {

    /** The displayed form of a host string: pass it through unchanged when the phone is Chinese;
     *  translate the known ones when it is English. Null in, null out. */
    fun shown(text: String?): String? {
        // When the phone is not English, Chinese host text is returned as is, without splitting or
        // rejoining.
        if (text == null || !Lang.en) return text
        // Reasons are joined with ；, so each part is translated on its own.
        return text.split("；").joinToString("; ") { en(it) }
    }

    /**
     * Translates one reason. Exact phrases are tried first, then prefixes, then the value
     * patterns, and the first match wins. Anything unmatched is returned unchanged.
     */
    internal fun en(one: String): String {
        // An exact match is checked before the prefixes, so a whole known phrase is never cut
        // apart by a shorter prefix.
        FIXED[one]?.let { return it }
        // Only the prefix is translated; the cause after it stays as written. For example,
        // "删助理失败：timeout" gives "Couldn't delete the assistant: timeout".
        PREFIX.firstOrNull { one.startsWith(it.first) }?.let { (zh, en) ->
            return en + one.removePrefix(zh)
        }
        // ———— the reasons that carry a value, sentence around the value ————
        Regex("^缺少「(.+)」$").find(one)?.run { return "Missing \"${groupValues[1]}\"" }
        // The greedy (.+) keeps inner brackets inside the value. For example, "「a」b」格式不对" quotes
        // "a」b".
        Regex("^「(.+)」格式不对$").find(one)?.run { return "\"${groupValues[1]}\" is malformed" }
        // Everything after " v" is kept verbatim as the version, digits or not.
        Regex("^不支援的指令版本 v(.+)$").find(one)?.run { return "Unsupported command version v${groupValues[1]}" }
        Regex("^不认识的指令「(.+)」$").find(one)?.run { return "Unknown command \"${groupValues[1]}\"" }
        return one
    }

    /**
     * Keys must match the host's text character for character, including full-width punctuation.
     * Any drift means the phrase falls through untranslated.
     */
    private val FIXED: Map<String, String> = mapOf(
        "请在主机那台电脑完成 Claude 登入" to "Please finish the Claude sign-in on the host PC",
        "助理的 pubkey 格式不对" to "The assistant's pubkey is malformed",
        "头像网址格式不对" to "The avatar URL is malformed",
        "指令格式不对" to "The command is malformed",
        "指令 id 跟事件不一致" to "The command id does not match its event",
        "指令参数格式不对" to "The command's arguments are malformed",
        "登入方式只能是 subscription 或 api_key" to "The sign-in method must be subscription or api_key",
        "没有权限：只有公司的老板或管理员可以操作主机" to
            "No permission: only the company's owner or an admin can operate the host",
        "没有权限：老板没有开「能改助理设定」给你" to
            "No permission: the owner has not let you edit assistant settings",
        "没有权限：老板没有开「能加助理」给你" to
            "No permission: the owner has not let you add assistants",
        "没有权限：这位助理不在你看得到的名单里" to
            "No permission: this assistant is not on your list",
        "指令解不开（不是发给这台主机的）" to "The command could not be opened (it was not sent to this host)",
        "助理已更新，下一次启动生效" to "Assistant updated; takes effect on its next start",
        "主机没有加入任何频道，助理还没进频道" to
            "The host is not in any channel, so the assistant has not joined one yet",
        "助理已建好但还没启动成功（先确认 Claude 登入方式）" to
            "Assistant created but not started yet (check the Claude sign-in method first)",
        "找不到 Claude Code 的设定" to "Claude Code's settings were not found",
    )

    /** Runtime wrappers that prepend a short reason to a cause. */
    private val PREFIX: List<Pair<String, String>> = listOf(
        "改助理失败：" to "Couldn't update the assistant: ",
        "删助理失败：" to "Couldn't delete the assistant: ",
        "设定 Claude 登入方式失败：" to "Couldn't set the Claude sign-in method: ",
        "建助理失败：" to "Couldn't create the assistant: ",
        "加进频道失败：" to "Couldn't add it to the channels: ",
    )
}
