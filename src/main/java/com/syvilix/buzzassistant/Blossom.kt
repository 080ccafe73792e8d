package com.syvilix.buzzassistant

import com.syvilix.buzzassistant.nostr.Event
import com.syvilix.buzzassistant.nostr.Hex
import com.syvilix.buzzassistant.nostr.Keys
import com.syvilix.buzzassistant.nostr.sha256
import java.io.File
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.security.MessageDigest
import java.util.Base64
import java.util.concurrent.TimeUnit
import okhttp3.HttpUrl
import okhttp3.Interceptor
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * Blossom media on Buzz. HTTP Nostr auth: t/x/expiration/server tags.
 * Upload: PUT /upload (fallback /media/upload). Download: GET with host interceptor.
 */
class Blossom(private val keys: Keys, private val base: String = Config.RELAY_HTTP) {

    /** A signed Nostr HTTP Auth (kind 24242) header value. */
    fun authHeader(verb: String, sha256Hex: String? = null, validSecs: Long = 60): String {
        val now = System.currentTimeMillis() / 1000
        val tags = buildList {
            add(listOf("t", verb))
            if (sha256Hex != null) add(listOf("x", sha256Hex))
            add(listOf("expiration", "${now + validSecs}"))
            add(listOf("server", Config.RELAY_HOST))
        }
        // The event's created time and its expiration both come from the same now, so the header
        // stays valid for exactly validSecs seconds from signing.
        val ev = Event.sign(keys, 24242, tags, if (verb == "get") "Get media" else "Upload file", now)
        // URL-safe base64 without padding, so the header value never contains '+', '/' or '='.
        val b64 = Base64.getUrlEncoder().withoutPadding().encodeToString(ev.toJson().toByteArray())
        return "Nostr $b64"
    }

    companion object {
        /** How long an upload auth header stays valid, in seconds. */
        const val UPLOAD_AUTH_SECS = 3600L

        /** Whether [url] points at the relay host, with or without its port. */
        fun onRelay(url: HttpUrl, relayHost: String): Boolean {
            // The port is left out when it is the scheme's default, so "host" and "host:443" over
            // https both match a relay host given without a port.
            val hostPort = if (url.port == HttpUrl.defaultPort(url.scheme)) url.host else "${url.host}:${url.port}"
            // Also compared against the bare host, so a relay host given without a port still
            // matches a URL that carries an explicit, non-default port.
            return relayHost.equals(hostPort, true) || relayHost.equals(url.host, true)
        }
    }

    fun interceptor(): Interceptor = Interceptor { chain ->
        val req = chain.request()
        // A request that already carries its own Authorization is sent unchanged. Only requests to
        // the relay get a fresh "get" auth, signed per request.
        if (onRelay(req.url, Config.RELAY_HOST) && req.header("Authorization") == null) {
            chain.proceed(req.newBuilder().header("Authorization", authHeader("get")).build())
        } else chain.proceed(req)
    }

    /** Upload bytes; returns (descriptor, sha256hex). */
    fun putBlob(http: OkHttpClient, bytes: ByteArray, mime: String): Pair<JSONObject, String> {
        // An IllegalStateException here comes from error() in put, which is an HTTP refusal. It is
        // logged and then rethrown unchanged.
        try {
            return put(http, Hex.encode(sha256(bytes))) { bytes.toRequestBody(mime.toMediaType()) }
        } catch (e: IllegalStateException) {
            // Log why a video was refused, along with its box layout.
            if (mime.startsWith("video/")) {
                ErrorLog.write("video upload refused: ${e.message}; boxes: ${FastStart.boxes(bytes)}")
            }
            throw e
        }
    }

    /**
     * A recording is cut into pieces by [Mp4Cut] and each piece is uploaded.
     * Returns one imeta per piece, in order.
     *
     * [put] sends one piece and returns (descriptor, sha). The default puts it
     * in memory through [putBlob].
     */
    fun putMovie(
        http: OkHttpClient,
        bytes: ByteArray,
        mime: String,
        put: (ByteArray) -> Pair<JSONObject, String> = { putBlob(http, it, mime) },
    ): List<List<String>> {
        val pieces = Mp4Cut.makers(bytes)
        // The piece hint is added only when there is more than one piece. A single piece yields a
        // plain imeta.
        return pieces.mapIndexed { i, make ->
            val p = make() // one piece in memory at a time
            val (d, sha) = put(p)
            ImetaWire.pack(
                fileImeta(d, sha, p.size.toLong(), mime) +
                    (if (pieces.size > 1) listOf(Mp4Cut.imetaField(i + 1, pieces.size)) else emptyList()),
            )
        }
    }

    /** Upload a file; returns (descriptor, sha256hex). */
    fun putFile(http: OkHttpClient, file: File, mime: String): Pair<JSONObject, String> =
        put(http, sha256Hex(file)) { file.asRequestBody(mime.toMediaType()) }

    /**
     * Split a file into pieces, upload each, and return one imeta per piece,
     * each carrying the whole file's sha, size and name.
     */
    fun putInParts(
        http: OkHttpClient,
        file: File,
        name: String,
        tmpDir: File,
        partBytes: Long = 94_371_840L,
    ): List<List<String>> {
        // Hashed before splitting. Every part's imeta carries this whole-file sha next to its own.
        val whole = FileParts.sha256Hex(file)
        // nanoTime keeps the directory apart from other uploads that run at the same time under
        // the same tmpDir.
        val dir = File(tmpDir, "parts_${System.nanoTime()}")
        try {
            val parts = FileParts.split(file, dir, partBytes)
            return parts.mapIndexed { i, p ->
                val (d, sha) = putFile(http, p, "application/octet-stream")
                ImetaWire.pack(
                    fileImeta(d, sha, p.length(), "application/octet-stream") +
                        FileParts.imetaFields(i + 1, parts.size, whole, file.length(), name),
                )
            }
        } finally {
            dir.deleteRecursively() // the pieces exist only for the upload
        }
    }

    /**
     * Upload a recording that was recorded to disk without reading it whole.
     * Each cut piece that fits goes up as it is; one that came out over the
     * limit goes through [putInParts].
     *
     * [makers] write the pieces to a disk file (see [Mp4Cut.fileMakers]). A
     * null value means the recording could not be cut and goes up through
     * [putInParts] instead.
     */
    fun putBigMovie(
        http: OkHttpClient,
        file: File,
        name: String,
        mime: String,
        tmpDir: File,
        partBytes: Long = 94_371_840L,
        makers: List<(File) -> Unit>? = Mp4Cut.fileMakers(file),
    ): List<List<String>> {
        // A null makers list means the recording could not be cut. The whole file then goes up as
        // raw parts.
        if (makers == null) return putInParts(http, file, name, tmpDir, partBytes)
        tmpDir.mkdirs()
        val out = ArrayList<List<String>>()
        // The output order follows the makers' order. A split piece adds all of its parts before
        // the next piece starts.
        for ((i, make) in makers.withIndex()) {
            val piece = File(tmpDir, "piece_${System.nanoTime()}.mp4")
            try {
                make(piece)
                val hint = Mp4Cut.imetaField(i + 1, makers.size)
                // Such a piece is split further. Every resulting imeta also gets this cut piece's
                // index hint, so both levels of order are kept.
                if (FileParts.needsSplit(piece.length(), partBytes)) {
                    // a cut piece can still be over the limit
                    putInParts(
                        http,
                        piece,
                        Mp4Cut.pieceName(name, i + 1, makers.size),
                        tmpDir,
                        partBytes,
                    ).forEach { out.add(ImetaWire.pack(it + hint)) }
                } else {
                    val (d, sha) = putFile(http, piece, mime)
                    out.add(ImetaWire.pack(fileImeta(d, sha, piece.length(), mime) + hint))
                }
            } finally {
                // Each piece is deleted whether or not its upload succeeded, so at most one piece
                // sits on disk at a time.
                piece.delete()
            }
        }
        return out
    }

    /**
     * The PUT body is built fresh for each path tried, because a request body may not be readable
     * a second time once the first path has consumed it.
     */
    private fun put(http: OkHttpClient, sha: String, body: () -> RequestBody): Pair<JSONObject, String> {
        // Longer timeouts: big files upload over slow links in one shot.
        val client = http.newBuilder()
            .writeTimeout(15, TimeUnit.MINUTES).readTimeout(15, TimeUnit.MINUTES).build()
        var lastErr = ""
        for (path in listOf("/upload", "/media/upload")) {
            val resp = client.newCall(
                Request.Builder().url(base + path).put(body())
                    // Signed for the whole upload so a slow one still
                    // verifies; the sha keeps it tied to these bytes.
                    .header("Authorization", authHeader("upload", sha, UPLOAD_AUTH_SECS))
                    .header("X-SHA-256", sha)
                    .build()
            ).execute()
            resp.use {
                // A missing body reads as an empty string, so the error text below is always built
                // safely.
                val text = it.body?.string().orEmpty()
                // The sha returned is the one computed locally, even if the descriptor reports its
                // own sha.
                if (it.isSuccessful) return JSONObject(text) to sha
                // 404 and 405 mean this path is not served here, so the next path is tried. Any
                // other failure stops the upload at once and is not retried on the fallback path.
                if (it.code == 404 || it.code == 405) { lastErr = "HTTP ${it.code}"; return@use }
                // Say plainly what failed, not a bare status code.
                error(when (it.code) {
                    401 -> zhEn("上传验证没过（HTTP 401）：传太久验证过期了，或这台设备的身份有问题，请再发一次 ${text.take(200)}", "Upload not verified (HTTP 401): it took too long and verification expired, or this device's identity has a problem. Please send it again ${text.take(200)}")
                    413 -> zhEn("中继不收这么大的文件（HTTP 413）${text.take(200)}", "The relay doesn't accept files this big (HTTP 413) ${text.take(200)}")
                    422 -> if ("too long" in text) {
                        zhEn("这条超过 10 分钟，中继一条最多收 10 分钟的视频／录音（HTTP 422），请先剪短再发 ${text.take(200)}",
                             "This is over 10 minutes. The relay accepts videos/recordings of up to 10 minutes each (HTTP 422). Please trim it and send again ${text.take(200)}")
                    } else zhEn("上传失败 HTTP ${it.code} ${text.take(200)}", "Upload failed HTTP ${it.code} ${text.take(200)}")
                    else -> zhEn("上传失败 HTTP ${it.code} ${text.take(200)}", "Upload failed HTTP ${it.code} ${text.take(200)}")
                })
            }
        }
        // Reached only when every path answered 404 or 405. lastErr holds the status from the last
        // path tried.
        error(zhEn("上传失败 $lastErr", "Upload failed $lastErr"))
    }

    /**
     * The file is hashed in 64 KiB chunks, so memory stays flat however big the file is.
     */
    private fun sha256Hex(file: File): String {
        val md = MessageDigest.getInstance("SHA-256")
        file.inputStream().use { ins ->
            val buf = ByteArray(1 shl 16)
            // read returns -1 at end of stream. Only the n bytes actually read are added to the
            // digest, so a short read never adds stale buffer bytes.
            while (true) { val n = ins.read(buf); if (n < 0) break; md.update(buf, 0, n) }
        }
        return Hex.encode(md.digest())
    }

    /** imeta tag (flat). [sha] is the one we computed, used when the descriptor has none. */
    fun imageImeta(d: JSONObject, sha: String, size: Int, width: Int, height: Int): List<String> = buildList {
        add("imeta")
        add("url ${d.getString("url")}")
        add("m ${d.optString("type", "image/jpeg")}")
        // The descriptor's values take priority. The locally computed values fill in only where
        // the descriptor has none.
        add("x ${d.optString("sha256", sha)}")
        add("size ${d.optLong("size", size.toLong())}")
        // Use the dims from the descriptor when present; fall back to the given ones.
        add("dim ${d.optString("dim").ifBlank { "${width}x${height}" }}")
        // The blurhash tag is left out entirely when the descriptor has none or it is blank.
        d.optString("blurhash").takeIf { it.isNotBlank() }?.let { add("blurhash $it") }
    }

    fun fileImeta(d: JSONObject, sha: String, size: Long, mime: String): List<String> = buildList {
        add("imeta")
        add("url ${d.getString("url")}")
        add("m ${d.optString("type", mime)}")
        add("x ${d.optString("sha256", sha)}")
        add("size ${d.optLong("size", size)}")
    }

    /**
     * Download straight to [out], without the copy into a byte array.
     *
     * Written through a part file and moved into place only once every byte is
     * down, so a download that stops partway never leaves a truncated file
     * behind.
     */
    fun download(http: OkHttpClient, url: String, out: File): File {
        // The interceptor adds a "get" auth only to relay URLs. Downloads from other hosts go out
        // unchanged.
        val client = http.newBuilder().addInterceptor(interceptor()).build()
        client.newCall(Request.Builder().url(url).build()).execute().use {
            // The status is checked first, so an error response body is never written to the
            // output file.
            if (!it.isSuccessful) error(zhEn("下载失败 HTTP ${it.code}", "Download failed HTTP ${it.code}"))
            writeWhole(out) { part ->
                part.outputStream().use { o -> it.body!!.byteStream().copyTo(o) }
            }
        }
        return out
    }
}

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
