package com.syvilix.desktop

import java.io.File

/** A file with its MIME type. */
data class Attachment(val file: File, val mime: String) {
    /** An image type; SVG doesn't count as an image. */
    val isImage get() = mime.startsWith("image/") && mime != "image/svg+xml"
}
