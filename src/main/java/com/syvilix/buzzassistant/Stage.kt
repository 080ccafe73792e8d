package com.syvilix.buzzassistant

/** How far along a DM is, with its icon and localized label. */
enum class Stage(private val zh: String, val icon: String, private val en: String) {
    /**
     * Only the label changes with language; the icon is shared.
     */
    SEEN("已读", "👀", "Read"),
    WORKING("处理中", "💬", "Working"),
    DONE("已处理", "✓", "Done");
    val label: String get() = zhEn(zh, en)
}
