package com.syvilix.desktop

import java.io.File
import java.net.URI

// materialize a picture (a Blossom url or a local file:) to a temp file, then sniff its type,
// falling back to jpg.
suspend fun DesktopApp.fetchPicture(url: String): Pair<File, String> {
    val tmp = File(dataDir, "tmp").apply { mkdirs() }
    // nanoTime keeps concurrent fetches from sharing a temp file.
    val out = File(tmp, "pic_${System.nanoTime()}")
    // Local file urls are copied, not moved, so the source file stays.
    if (url.startsWith("file:")) File(URI(url)).copyTo(out, overwrite = true)
    else blossom.download(http, url, out)
    return Pair(out, pictureType(out) ?: "jpg")
}
