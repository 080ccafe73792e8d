package com.syvilix.desktop

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.res.painterResource
import com.syvilix.buzzassistant.zhEn

/** The eight disguise identities, rebuilt on each read so labels follow the current language. */
val DISGUISES: List<DisguiseOption>
    get() = listOf(
        DisguiseOption("default", Brand.name, null, 0xFF6366F1),
        DisguiseOption("work", zhEn("工作助手", "Work assistant"), "ic_dz_work.xml", 0xFF2563EB),
        DisguiseOption("notes", zhEn("记事本", "Notes"), "ic_dz_notes.xml", 0xFFFACC15),
        DisguiseOption("weather", zhEn("天气", "Weather"), "ic_dz_weather.xml", 0xFF0EA5E9),
        DisguiseOption("calc", zhEn("计算机", "Calculator"), "ic_dz_calc.xml", 0xFF374151),
        DisguiseOption("files", zhEn("文件管家", "File manager"), "ic_dz_files.xml", 0xFFF97316),
        DisguiseOption("fitness", zhEn("运动记录", "Workout log"), "ic_dz_fitness.xml", 0xFF10B981),
        DisguiseOption("tools", zhEn("系统工具", "System tools"), "ic_dz_tools.xml", 0xFF64748B),
    )

/**
 * When Brand.kage is set, the id is ignored and the default identity is always used. An id
 * matching no option also falls back to the default.
 */
fun disguiseOf(id: String): DisguiseOption =
    if (Brand.kage) DISGUISES[0] else DISGUISES.firstOrNull { it.id == id } ?: DISGUISES[0]

/**
 * The colored badge + glyph of an option.
 * The default option is the app's own icon.
 */
@Composable
fun disguisePainter(option: DisguiseOption): Painter {
    // A null glyph marks the default option, which draws the app's own icon with no badge.
    val glyph = option.glyph ?: return painterResource(Brand.icon)
    // The ARGB Long passes straight to Color, so 0xFF in the top byte makes each badge fully
    // opaque.
    return BadgePainter(Color(option.color), painterResource(glyph))
}
