/*
 * Resolves file names in a shared OneDrive folder to download URLs and fetches files through the
 * given OkHttp client. files() picks one of two resolvers. One joins names onto a folder prefix
 * with plainUrl. The other calls list() once, at that moment: it gets a token via post(), reads
 * the share's children via get(), and wraps the resulting name map in LinkLookup. get, post and
 * download each close the response and throw IllegalStateException with a bilingual message on any
 * non-2xx status.
 */
package com.syvilix.buzzassistant

import java.io.File
import java.io.FileOutputStream
import java.util.Base64

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

import org.json.JSONObject

/** OneDrive 共享文件夹 — 只认"知道链接的人可查看"的。两条入口:
 *  分享链接(badger 令牌 → 列出子文件 → 按文件名取下载地址), 或文件夹前缀 + 文件名直接拼。 */
class OneDriveShare(private val http: OkHttpClient, private val server: String = "OneDrive") {

    /** 按文件名取下载地址。plain: 文件夹前缀直拼; 否则按分享链接列目录查表。 */
    fun files(link: String, plain: Boolean): (String) -> String? =
        if (plain) { { name: String -> plainUrl(link, name) } } else LinkLookup(list(link))

    /** name → downloadUrl */
    fun list(link: String): Map<String, String> {
        // First request: post the app id as JSON and read the token field from the reply; if that
        // field is missing, getString throws.
        val token = String(post("https://api-badgerp.svc.ms/v1.0/token",
            JSONObject().put("appId", BADGER_APP).toString()), Charsets.UTF_8)
            .let { JSONObject(it).getString("token") }

        // The share is addressed by shareToken's encoded link, and expand=children returns the
        // folder's items in the same reply; the dollar sign is escaped so Kotlin does not treat it
        // as a template.
        val url = "https://my.microsoftpersonalcontent.com/_api/v2.0/shares/" +
            "${shareToken(link)}/driveitem?\$expand=children"
        val tree = JSONObject(String(get(url, mapOf(
            "Authorization" to "Badger $token",
            "Prefer" to "autoredeem",
        )), Charsets.UTF_8))

        // A reply without a children array is reported as a link-permission problem.
        val children = tree.optJSONArray("children")
            ?: error(zhEn("读不到文件夹内容，请确认链接是「知道链接的人可以查看」",
                "Can't read the folder. Make sure the link is set to “Anyone with the link can view”"))
        return (0 until children.length())
            .map { children.getJSONObject(it) }
            .mapNotNull { c ->
                val dl = c.optString("@content.downloadUrl")
                // Items with a blank or absent download URL are dropped; if two items share a
                // name, toMap keeps the later one.
                if (dl.isBlank()) null else c.optString("name") to dl
            }.toMap()
    }

    /** GET, 非 2xx 抛错 */
    fun get(url: String, headers: Map<String, String> = emptyMap()): ByteArray {
        val request = Request.Builder().url(url).apply {
            headers.forEach { (k, v) -> header(k, v) }
        }.build()
        // use closes the response on every path, including when error() throws.
        return http.newCall(request).execute().use { resp ->
            if (!resp.isSuccessful)
                error(zhEn("连不上 $server（HTTP ${resp.code}）", "Can't reach $server (HTTP ${resp.code})"))
            // Reads the whole body into memory, unlike download, which streams in chunks.
            resp.body!!.bytes()
        }
    }

    /** 分块下载到 out; progress = 0..100 (总长未知时不回调) */
    fun download(url: String, out: File, progress: (Int) -> Unit) {
        http.newCall(Request.Builder().url(url).build()).execute().use { resp ->
            if (!resp.isSuccessful)
                error(zhEn("下载失败 HTTP ${resp.code}", "Download failed, HTTP ${resp.code}"))
            val body = resp.body!!
            // OkHttp returns -1 for an unknown length, which turns off progress callbacks below.
            val total = body.contentLength()
            FileOutputStream(out).use { o ->
                val input = body.byteStream()
                val buf = ByteArray(65536)
                var done = 0L
                while (true) {
                    val n = input.read(buf)
                    if (n < 0) break
                    o.write(buf, 0, n)
                    done += n
                    // Multiplying in Long before dividing avoids overflow; for example, done 65536
                    // of total 200000 reports 32, because integer division truncates.
                    if (total > 0L) progress((done * 100 / total).toInt())
                }
            }
        }
    }

    private fun post(url: String, json: String): ByteArray {
        val request = Request.Builder().url(url)
            .post(json.toRequestBody("application/json".toMediaType())).build()
        return http.newCall(request).execute().use { resp ->
            if (!resp.isSuccessful)
                // Same as get, except the message always names OneDrive rather than server.
                error(zhEn("连不上 OneDrive（HTTP ${resp.code}）", "Can't reach OneDrive (HTTP ${resp.code})"))
            resp.body!!.bytes()
        }
    }

    companion object {
        private const val BADGER_APP = "YOUR_BADGER_APP_ID"
        // 默认的文件夹前缀
        const val KAGE_FOLDER = "https://updates.vendor.example/app/"
        // http(s)://主机[:端口][/路径], 第 1 组 = 主机(含端口)
        private val LOCAL_FOLDER = Regex("""https?://([A-Za-z0-9.-]+(?::\d{1,5})?)(?:/[A-Za-z0-9._~/-]*)?""")
        /**
         * The name must start with a letter or digit and be at most 100 characters, using only
         * letters, digits, dot, underscore or hyphen, so it cannot contain a slash.
         */
        private val SAFE_NAME = Regex("[A-Za-z0-9][A-Za-z0-9._-]{0,99}")

        /** 文件夹前缀: test 格式合法、不含 .. 且 KageLogin.plainAllowed 放行其主机时用 test, 否则用 KAGE_FOLDER */
        fun kageFolder(test: String?): String {
            // A null or blank input becomes empty, fails the regex and falls back to KAGE_FOLDER.
            val t = test?.trim().orEmpty()
            return if (LOCAL_FOLDER.matchEntire(t)?.takeIf { !t.contains("..") }
                    ?.let { KageLogin.plainAllowed(it.groupValues[1]) } == true)
                t.trimEnd('/') + "/" else KAGE_FOLDER
        }

        /** 文件夹前缀 + 文件名直拼; 文件名不安全 → null */
        fun plainUrl(folder: String, name: String): String? =
            if (!SAFE_NAME.matches(name) || ".." in name) null
            else "${folder.trim().trimEnd('/')}/$name"

        // 分享链接 → 共享令牌: "u!" + base64url(无填充)
        fun shareToken(link: String): String =
            "u!" + Base64.getUrlEncoder().withoutPadding()
                .encodeToString(link.trim().toByteArray(Charsets.UTF_8))
    }
}
