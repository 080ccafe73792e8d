package com.syvilix.desktop

import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import com.syvilix.buzzassistant.zhEn

/**
 * One selectable chat background, made of a list of colours.
 */
data class ChatBg(val id: String, val name: String, val colors: List<Color>)

/** The chat backgrounds the settings offer; "none" draws the theme's plain background. */
val CHAT_BGS: List<ChatBg>
    get() = listOf(
        ChatBg("none", zhEn("无", "None"), emptyList()),
        ChatBg("dawn", zhEn("晨光", "Dawn"), listOf(Color(0x22F59E0B), Color(0x22EC4899))),
        ChatBg("mint", zhEn("薄荷", "Mint"), listOf(Color(0x2210B981), Color(0x220EA5E9))),
    )

internal const val CHAT_BG_PREF = "chat_bg"

/** The chosen chat background as a brush behind the messages, or null for none. */
internal fun chatBgBrush(app: DesktopApp): Brush? =
    CHAT_BGS.firstOrNull { it.id == app.prefs.string(CHAT_BG_PREF) }?.colors?.takeIf { it.size >= 2 }?.let { Brush.verticalGradient(it) }
