package com.syvilix.desktop

import com.syvilix.buzzassistant.FileParts
import com.syvilix.buzzassistant.nostr.Event

/** 一条文件/媒体消息（有 url 的消息）。
 *
 *  [parts]：多附件消息的各部分；null = 单附件。 */
data class FileItem(
    val ev: Event,
    val url: String,          // 远端文件的 url —— 下载用它
    val mime: String,
    val size: Long,
    val kind: FileKind,
    val name: String,
    val where: String,
    val thumb: String?,       // 显示用的远端地址，没有时为 null
    val parts: List<FileParts.Part>? = null,
)
