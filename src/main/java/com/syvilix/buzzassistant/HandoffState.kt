/*
 * Enumerates what can become of a handoff, each state pairing an icon with Chinese and English
 * label text.
 */
package com.syvilix.buzzassistant

/** What's become of a handoff. */
enum class HandoffState(private val zh: String, val icon: String, private val en: String) {
    WORKING("处理中", "💬", "Working"),
    QUEUED("排队中", "👀", "Queued"),
    SENT("还没动静", "⏳", "No response yet"),
    ANSWERED("已回复", "↩", "Replied"),
    DONE("已处理", "✓", "Done")
    ;

    /**
     * Recomputed on every read, so zhEn chooses between the two texts each time.
     */
    val label: String get() = zhEn(zh, en)
}
