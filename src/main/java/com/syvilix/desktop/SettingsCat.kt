package com.syvilix.desktop

import com.syvilix.buzzassistant.zhEn

/** Sections of the Settings panel. Labels are bilingual via [label]. */
enum class SettingsCat(val icon: String, private val zh: String, private val en: String) {
    GENERAL("⚙", "常规", "General"),
    NOTIFY("🔔", "通知", "Notifications"),
    LOOK("🎨", "外观", "Appearance"),
    PRIVACY("🔒", "隐私与安全", "Privacy & security"),
    GIRLFRIEND("🌸", "动漫模式", "Anime mode"),
    TOOLS("📁", "文件 · 电脑排程", "Files · PC schedules"),
    ABOUT("ℹ", "关于", "About");
    /**
     * The label follows the current language choice each time it is read, not a value fixed at
     * creation.
     */
    val label get() = zhEn(zh, en)
}
