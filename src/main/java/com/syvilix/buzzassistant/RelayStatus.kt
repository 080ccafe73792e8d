package com.syvilix.buzzassistant

/**
 * Connection state of the relay, with a Chinese and an English label.
 */
enum class RelayStatus(private val zh: String, private val en: String) {
    DISCONNECTED("未连接", "Not connected"),
    CONNECTING("连接中…", "Connecting…"),
    AUTHING("认证中…", "Signing in…"),
    CONNECTED("已连接", "Connected"),
    /**
     * Shown when the relay denies access.
     */
    NOT_MEMBER("没有权限（还没加成员/频道）", "No access (not added as a member / to a channel yet)");

    /**
     * Resolved on each read, so the label follows the current language choice.
     */
    val label: String get() = zhEn(zh, en)
}
