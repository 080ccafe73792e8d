package com.syvilix.buzzassistant

import java.io.File
import java.nio.file.Files
import java.nio.file.StandardCopyOption

/** 全量写到同目录的临时文件，成功后 move（REPLACE_EXISTING）替换目标；失败删临时文件，不动目标。*/
inline fun writeWhole(out: File, write: (File) -> Unit): File {
    // The temp file goes in the target's own directory, so the move stays on one filesystem and
    // never copies across devices.
    val part = File.createTempFile("${out.name}.", ".part", out.absoluteFile.parentFile)
    try {
        write(part)
        Files.move(part.toPath(), out.toPath(), StandardCopyOption.REPLACE_EXISTING)
        return out
    } catch (e: Throwable) {
        part.delete()
        throw e
    }
}
