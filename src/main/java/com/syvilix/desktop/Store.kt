package com.syvilix.desktop

import java.io.File
import java.io.IOException
import java.nio.file.Files
import java.nio.file.StandardCopyOption

/** One dir per Brand (APPDATA\<Brand.dir> on Windows, else under the user's home); the lucasai.dir
 *  system property overrides it. */
val dataDir: File =
    (System.getProperty("lucasai.dir")?.let { File(it) } ?: File(System.getenv("APPDATA") ?: System.getProperty("user.home"), Brand.dir))
        .apply { mkdirs() }

/** Atomically moves tmp over file; if that fails, falls back to a rename, deleting the old file
 *  first when the plain rename doesn't succeed. */
fun replaceWith(tmp: File, file: File) {
    // ATOMIC_MOVE means readers see the old or new file, never partial. If unsupported, the
    // fallback's delete leaves a moment with no file.
    try { Files.move(tmp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE) }
    catch (_: IOException) { if (!tmp.renameTo(file)) { file.delete(); tmp.renameTo(file) } }
}
