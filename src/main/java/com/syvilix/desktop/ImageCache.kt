/*
 * Loads images from file: or http(s) URLs on the IO dispatcher, decodes them with Skia and keeps
 * up to 80 bitmaps. load checks the cache first, then fetches and stores, and every cache access
 * locks the map itself.
 */
package com.syvilix.desktop

import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.toComposeImageBitmap
import com.syvilix.buzzassistant.ErrorLog
import java.io.File
import java.net.URI
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import org.jetbrains.skia.Image

/** Async image loading with a small LRU cache, decoded off the UI thread via Skia. */
object ImageCache {
    private const val MAX = 80
    /**
     * Access order (the third argument, true) moves an entry to the end on each get, so
     * removeEldestEntry drops the least recently used entry once an insert makes the size 81.
     */
    private val cache = object : LinkedHashMap<String, ImageBitmap>(64, 0.75f, true) {
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, ImageBitmap>) = size > MAX
    }

    fun cached(url: String): ImageBitmap? = synchronized(cache) { cache[url] }

    fun forget(url: String): ImageBitmap? = synchronized(cache) { cache.remove(url) }

    /** Loads [url] (http(s) or file:), caching the decoded bitmap. Null on failure. */
    suspend fun load(app: DesktopApp, url: String): ImageBitmap? {
        cached(url)?.let { return it }
        return withContext(Dispatchers.IO) {
            try {
                val bytes = if (url.startsWith("file:")) {
                    File(URI(url)).readBytes()
                } else {
                    // A non-success status returns null from the whole block without caching, and
                    // use closes the response.
                    app.mediaHttp.newCall(Request.Builder().url(url).build())
                        .execute().use { r -> if (!r.isSuccessful) return@withContext null; r.body!!.bytes() }
                }
                Image.makeFromEncoded(bytes).toComposeImageBitmap().also {
                    synchronized(cache) { cache[url] = it }
                }
            } catch (e: Exception) {
                // Failures are logged and not cached, so a later call retries.
                ErrorLog.write("image load failed: ${url.take(80)}", e)
                null
            }
        }
    }
}
