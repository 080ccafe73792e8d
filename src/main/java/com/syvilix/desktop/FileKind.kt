/*
 * The categories of the file area, each with a Chinese name, an English name and an icon; label
 * picks one of the two names through zhEn.
 */
package com.syvilix.desktop

import com.syvilix.buzzassistant.zhEn

// 文件区的种类：中文名、图标、英文名；[label] 按界面语言取其一。
enum class FileKind(private val zh: String, val icon: String, private val en: String) {
    IMAGE("图片", "\uD83D\uDDBC", "Images"), VIDEO("视频", "\uD83C\uDFAC", "Videos"),
    DOC("文档", "\uD83D\uDCC4", "Documents"), VOICE("语音 / 录音", "\uD83C\uDFA4", "Voice / recordings"),
    OTHER("其他", "\uD83D\uDCCE", "Other");
    val label get() = zhEn(zh, en)
}
