package com.syvilix.buzzassistant

import java.io.File
import java.net.URI
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * An image from a web address: checks the address and downloads the picture into a file.
 */
object ImageUrl {

    /** Largest picture accepted: 15 MB. */
    const val MAX_BYTES = 15L * 1024 * 1024

    /**
     * The address exactly as pasted (trimmed), or null when it is not an http(s) URL with a host.
     * Validates only.
     */
    fun clean(raw: String): String? {
        val url = raw.trim()
        // Text that java.net.URI cannot parse, such as text with a raw space, is rejected here
        // instead of throwing.
        val uri = runCatching { URI(url) }.getOrNull() ?: return null
        return url.takeIf { uri.scheme?.lowercase() in setOf("http", "https") && !uri.host.isNullOrBlank() }
    }

    /** Fetch an image address into [out]. Throws with a reason a person can act on. */
    fun fetch(http: OkHttpClient, url: String, out: File): File {
        val clean = clean(url) ?: throw IllegalArgumentException(
            zhEn("这不是网址（要 http:// 或 https:// 开头）", "That's not a web address (it must start with http:// or https://)")
        )
        // The 30-second call timeout covers the whole call, body download included. It applies
        // only to this derived client; the caller's client is unchanged.
        val client = http.newBuilder().callTimeout(30, TimeUnit.SECONDS).build()
        val req = Request.Builder().url(clean).header("User-Agent", "Mozilla/5.0 LucasAI").build()
        client.newCall(req).execute().use { resp ->
            if (!resp.isSuccessful) throw IllegalStateException(
                zhEn("下载失败（HTTP ${resp.code}）", "Download failed (HTTP ${resp.code})")
            )
            val body = resp.body ?: throw IllegalStateException(zhEn("网址没有内容", "Nothing at that address"))
            // A missing Content-Type gives "", which the check below lets through.
            val type = body.contentType()?.let { "${it.type}/${it.subtype}" }.orEmpty()
            // An empty type or application/octet-stream is let through; any other type must be image/*.
            if (type.isNotEmpty() && !type.startsWith("image/") && type != "application/octet-stream")
                throw IllegalStateException(
                    zhEn(
                        "这个网址不是图片（是 $type），要图片本身的网址",
                        "This address isn't an image (it's $type). Use the address of the image itself"
                    )
                )
            // contentLength() is -1 when unknown, so only a declared oversize is rejected early.
            val advertised = body.contentLength()
            if (advertised > MAX_BYTES) throw IllegalStateException(zhEn("图片太大（超过 15 MB）", "Image too big (over 15 MB)"))
            // Cap while streaming too: the Content-Length may be missing or wrong.
            out.outputStream().use { sink ->
                var written = 0L
                val buf = ByteArray(64 * 1024)
                body.byteStream().use { src ->
                    while (true) {
                        val n = src.read(buf)
                        if (n < 0) break
                        written += n
                        // The count is checked before writing, so the file never grows past
                        // MAX_BYTES. On failure, though, a partly written file is left in out.
                        if (written > MAX_BYTES) throw IllegalStateException(
                            zhEn("图片太大（超过 15 MB）", "Image too big (over 15 MB)")
                        )
                        sink.write(buf, 0, n)
                    }
                }
            }
        }
        return out
    }
}
