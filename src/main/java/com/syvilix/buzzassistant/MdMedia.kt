package com.syvilix.buzzassistant

/**
 * Inline Markdown images in agent text: strips the raw tags from text and
 * extracts their http media URLs.
 */
object MdMedia {
    // group 2 = URL; tolerates angle-bracketed urls, titles, whitespace in parens
    private val RE =
        Regex("""!\[([^\[\]\n]*)]\(\s*<?([^()\s<>]+)>?(?:\s+"[^"\n]*")?\s*\)""")

    private val PICTURE = setOf("jpg", "jpeg", "png", "gif", "webp", "bmp", "heic")
    private val VIDEO = setOf("mp4", "mov", "m4v", "webm", "mkv", "avi")

    fun strip(text: String): String {
        if (!text.contains("![")) return text
        return text.lines()
            .mapNotNull { ln -> (RE.replace(ln, "").trimEnd()).let { if (it.isBlank() && ln.isNotBlank()) null else it } }
            .joinToString("\n").trim()
    }

    /**
     * Pull only the http(s) media URLs out of the markdown, skipping those
     * already in [known], each once, with a guessed mime type.
     */
    fun extra(text: String, known: Set<String>): List<Map<String, String>> {
        if (!text.contains("![")) return emptyList()
        return RE.findAll(text).map { m -> m.groupValues[1].trim().lowercase() to m.groupValues[2] }
            .filter { (_, u) -> u.startsWith("http") && u !in known }
            .distinctBy { (_, u) -> u }
            .map { (alt, u) -> mapOf("url" to u, "m" to mimeOf(u, alt)) }
            .toList()
    }

    private fun mimeOf(url: String, alt: String): String {
        // Query string dropped first, then only the last path segment is used, so "a.b/x?y.png"
        // gives no extension.
        val ext = url.substringBefore('?').substringAfterLast('/').substringAfterLast('.', "").lowercase()
        return when {
            ext in PICTURE -> "image/" + if (ext == "jpg") "jpeg" else ext
            // Every video type other than mov is reported as mp4, including webm, mkv and avi.
            ext in VIDEO -> "video/" + if (ext == "mov") "quicktime" else "mp4"
            // With no known extension the alt text decides; anything unrecognised defaults to
            // image/jpeg.
            alt.startsWith("video") || alt.contains("视频") -> "video/mp4"
            else -> "image/jpeg"
        }
    }
}
