package com.syvilix.desktop

import androidx.compose.ui.graphics.Color

/**
 * One selectable chat background, made of a list of colours.
 */
data class ChatBg(val id: String, val name: String, val colors: List<Color>)
