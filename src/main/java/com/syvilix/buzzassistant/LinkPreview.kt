package com.syvilix.buzzassistant

import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import java.util.Collections
import java.util.HashMap
import kotlin.io.use

/** Preview card for the first non-relay link in a message. Links to the relay
 *  host are skipped. Results (including misses) are memoized in memory so
 *  scrolling doesn't refetch the target sites. */
object LinkPreview {
    private val URL_RE = Regex("https?://[^\\s<>()（）「」\"'，。]+")
    private val cache = Collections.synchronizedMap(HashMap<String, Preview?>())

    data class Preview(val url: String, val host: String, val title: String, val desc: String?, val image: String?)

    fun firstLink(text: String): String? =
        URL_RE.findAll(text).map { it.value.trimEnd('.', ',', '!', '?', ')', ']', '*') }
            .firstOrNull { !it.contains(Config.RELAY_HOST) }

    /** Fetch a URL's page metadata. Blocking. Returns null on any failure (network, non-success,
     *  non-HTML, no title), so callers can treat absence as "no preview to show".
     *
     *  Reads at most 256 KB of the page, sends a Mozilla UA, and rejects non-HTML responses by
     *  Content-Type. */
    fun load(http: OkHttpClient, url: String): Preview? {
        if (cache.containsKey(url)) return cache[url]
        val p = try {
            // Only the first 256 KB is buffered and a copy of that buffer is decoded, so a large
            // page is never read in full. The parsed URL is the one after redirects.
            http.newCall(
                Request.Builder().url(url)
                    .header("User-Agent", "Mozilla/5.0 (Linux; Android 15) LucasAI LinkPreview")
                    .header("Accept", "text/html").build()
            ).execute().use { resp ->
                val type = resp.header("Content-Type") ?: ""
                // A missing Content-Type counts as non-HTML, so the page gets no preview.
                if (!resp.isSuccessful || !type.contains("html")) null else
                    parse(resp.request.url.toString(), resp.body!!.source().apply { request(256 * 1024L) }
                        .buffer.clone().readUtf8())
            }
        } catch (e: Exception) { null }
        // Misses are stored as null too, so a failed link is not fetched again; containsKey above
        // tells a cached null from an absent entry.
        cache[url] = p
        return p
    }

    private val META_TAG = Regex("<meta\\b[^<>]*>", RegexOption.IGNORE_CASE)
    private val TITLE = Regex("<title[^<>]*>([^<]+)</title>", RegexOption.IGNORE_CASE)

    /** Extract a preview from a page's HTML. The image comes only from og:image or twitter:image,
     *  never from body <img> tags. Title prefers og:title, then twitter:title, then <title>. */
    fun parse(url: String, html: String): Preview? {
        val metas = META_TAG.findAll(html).map { it.value }.toList()
        val title = parseMeta(metas, "og:title", "twitter:title")
            ?: TITLE.find(html)?.groupValues?.get(1)?.trim()
            ?: return null
        val base = url.toHttpUrlOrNull()
        // Relative image paths resolve against the page URL; if that URL does not parse, no image
        // is kept.
        fun abs(meta: String?) = meta?.let { base?.resolve(decode(it))?.toString() }
        return Preview(
            url = url, host = base?.host?.removePrefix("www.") ?: "",
            title = decode(title).take(120),
            desc = parseMeta(metas, "og:description", "description")?.let { decode(it).take(200) },
            image = abs(parseMeta(metas, "og:image", "twitter:image"))
        )
    }

    /**
     * &amp; is replaced first, so "&amp;lt;" becomes "<" rather than staying "&lt;".
     */
    private fun decode(s: String) = s.replace("&amp;", "&").replace("&quot;", "\"").replace("&#39;", "'").replace("&lt;", "<").replace("&gt;", ">")

    /** For each of [names] in order, takes the first meta tag whose property/name matches and
     *  returns its content if non-blank. */
    private fun parseMeta(metas: List<String>, vararg names: String): String? {
        for (n in names) {
            // Matches either property= or name= because og: tags use one and plain description
            // uses the other.
            val named = Regex("(?:property|name)\\s*=\\s*[\"']${Regex.escape(n)}[\"']", RegexOption.IGNORE_CASE)
            val tag = metas.firstOrNull { named.containsMatchIn(it) } ?: continue
            // Pull our content regardless of attr order
            val content = Regex("content\\s*=\\s*(?:\"([^\"]*)\"|'([^']*)')", RegexOption.IGNORE_CASE).find(tag)?.let { it.groupValues[1].ifEmpty { it.groupValues[2] } }
            // A blank content falls through to the next name instead of ending the search.
            if (!content.isNullOrBlank()) return content
        }
        return null
    }
}
