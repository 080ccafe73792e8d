package com.syvilix.desktop

import com.syvilix.buzzassistant.FileParts
import java.io.File

// fetch a whole file, reassembling a split one, into the brand's downloads folder. A file already saved
// under the same whole hash is reused as long as its size still matches.
suspend fun DesktopApp.fetchWhole(
    parts: List<FileParts.Part>,
    progress: (done: Int, total: Int) -> Unit,
): File {
    val first = parts.first()
    val dir = File(downloadsDir(), Brand.name).apply { mkdirs() }
    val key = "sha256:${first.wholeSha}"
    val downloads = downloads()
    // A saved file whose size no longer matches the whole size is fetched again.
    downloads.saved(key)?.takeIf { it.length() == first.wholeSize }?.let { return it }
    // Characters not allowed in Windows file names become underscores, e.g. "a:b?.txt" gives
    // "a_b_.txt".
    val name = first.name.replace(Regex("[\\\\/:*?\"<>|]"), "_")
    val target = downloads.target(dir, key, name)
    FileParts.fetchWhole(blossom, http, parts, target, File(dataDir, "tmp"), progress)
    // Remembered only after the fetch completes, so a partial file is never reused.
    downloads.remember(key, target)
    return target
}
