package com.syvilix.desktop

/**
 * A disguise identity. [glyph] is the `ic_dz_<id>.xml` drawable drawn on the badge,
 * or null for the app's own icon; [color] is the badge colour as ARGB.
 */
data class DisguiseOption(val id: String, val label: String, val glyph: String?, val color: Long)
