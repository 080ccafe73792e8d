package com.syvilix.desktop

import com.syvilix.buzzassistant.zhEn

/**
 * The groups of the settings dialog. A group is identified by its stable key;
 * the label is shown in the current language.
 */
enum class KageSettingGroup(val key: String, val icon: String,
                            private val zh: String, private val en: String) {
    ACCOUNT("account", "🔑", "帐号与 relay", "Account & relay"),
    LOOK("look", "🎨", "外观", "Appearance"),
    NOTIFY("notify", "🔔", "通知与提醒", "Notifications & reminders"),
    CHATS("chats", "💬", "私聊与频道", "DMs & channels"),
    OFFICE("office", "🏢", "办公室与角色图", "Office & characters"),
    HOST("host", "🖥", "主机与排程", "Hosts & schedules"),
    PRIVACY("privacy", "🔒", "隐私与安全", "Privacy & security"),
    ADVANCED("advanced", "🧪", "进阶", "Advanced");

    /**
     * Label is computed on each read, so it follows a language change without rebuilding the enum.
     */
    val label: String get() = zhEn(zh, en)

    companion object {
        /** All groups, except the office group when usage is not seen. */
        fun shown(seesUsage: Boolean): List<KageSettingGroup> =
            KageSettingGroup.entries.filter { it != OFFICE || seesUsage }

        // Preference key that presumably holds the open group keys, which is why groups are
        // identified by key rather than label.
        const val PREF = "settings_open_groups"
        // Flips one group's key in the set of open groups, returning a new set and leaving the
        // input unchanged. For example, {"look"} with LOOK gives {}, and {} with LOOK gives
        // {"look"}.
        fun toggle(open: Set<String>, g: KageSettingGroup): Set<String> =
            if (open.contains(g.key)) open - g.key else open + g.key
    }
}
