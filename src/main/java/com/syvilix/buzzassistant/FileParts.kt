/*
 * Splits a large file into ordered pieces for upload and rebuilds it on receipt, with each piece
 * described by imeta fields: part i/n, whole (the SHA-256 of the original), wholesize and name. On
 * the sending side, sizes computes the piece lengths and split writes the pieces out sequentially
 * from a single RandomAccessFile. On the receiving side, groups parses imeta maps into Part
 * records grouped by whole hash, then fetchWhole downloads the pieces, join concatenates them and
 * sha256Hex verifies the result. The strings built by imetaFields are the ones groups parses, so
 * the two formats must stay in step.
 */
package com.syvilix.buzzassistant

import com.syvilix.buzzassistant.nostr.Hex
import okhttp3.OkHttpClient
import java.io.File
import java.io.RandomAccessFile
import java.security.MessageDigest

/**
 * 大文件切片：发送方按 [PART_BYTES] 切块逐份上传；接收方按分片里的 imeta 自描述
 * （part=i/n、whole=原文件 sha256、wholesize、name）抓齐所有分片合并回原文件。
 */
object FileParts {
    /** 单片大小上限（90 MB）。 */
    const val PART_BYTES: Long = 90L * 1024 * 1024

    /** 文件偏移 4 处是 'ftyp'（mp4）时，首片只切出这 4 字节。 */
    private const val MOVIE_HEAD = 4L

    /**
     * Matches exactly 64 hex characters, the length of a hex SHA-256 digest; groups drops any part
     * whose whole value fails this.
     */
    private val WHOLE = Regex("[0-9a-fA-F]{64}")

    /** 总大小超过上限才需要切。 */
    fun needsSplit(size: Long, partBytes: Long = PART_BYTES) = size > partBytes

    // ——— 分片元数据（imeta 自描述）———

    fun isPart(meta: Map<String, String>) = "part" in meta && "whole" in meta

    fun isPartTag(tag: List<String>) = isPart(ImetaWire.fields(tag))

    /** 这一片的 imeta 字段。 */
    fun imetaFields(
        index: Int, count: Int, wholeSha: String, wholeSize: Long, name: String,
    ): List<String> = listOf(
        "part $index/$count", "whole $wholeSha", "wholesize $wholeSize", "name $name",
    )

    /** 正文里描述分片文件的一行。 */
    fun bodyLine(name: String, size: Long, count: Int): String =
        "📦 大文件「$name」（${"%.1f".format(size / 1048576.0)} MB），分成 $count 份附件，按顺序合起来就是原文件"

    /** 每个原文件一句摘要：多个分片只占正文一行。 */
    fun bodyLines(tags: List<List<String>>): List<String> = tags
        .map { ImetaWire.fields(it) }
        .filter { isPart(it) }
        .groupBy { it["whole"] }
        .values.map { g -> bodyLine(g[0]["name"] ?: "", g[0]["wholesize"]?.toLongOrNull() ?: 0, g.size) }

    // ——— 发送侧 ———

    /** 每片字节数：按 partBytes 顺序切，最后一片是余数；mp4 首片单独只带头 4 字节。 */
    fun sizes(file: File, partBytes: Long = PART_BYTES): List<Long> {
        val head = if (startsAsMovie(file)) MOVIE_HEAD else 0L
        val rest = file.length() - head
        // Ceiling division: a plain 200 MiB file with 90 MiB pieces gives (200 + 89) / 90 = 3
        // pieces of 90, 90 and 20 MiB; an empty file gives no pieces at all.
        val rness = (rest + partBytes - 1) / partBytes
        return (if (head > 0) listOf(head) else emptyList()) +
            (0 until rness).map { minOf(partBytes, rest - it * partBytes) }
    }

    private fun startsAsMovie(file: File): Boolean {
        // A file must exceed 8 bytes before its first 8 bytes are read, so readFully cannot run
        // past the end.
        if (file.length() <= 8) return false
        val sig = RandomAccessFile(file, "r").use { f -> ByteArray(8).also { f.readFully(it) } }
        return String(sig, 4, 4, Charsets.ISO_8859_1) == "ftyp"
    }

    /** 切片落盘到 [dir]，命名为 `原名.part{i}of{n}`。 */
    fun split(file: File, dir: File, partBytes: Long = PART_BYTES): List<File> {
        dir.mkdirs()
        // The pieces are filled in order from one shared input, so each piece continues exactly
        // where the previous one stopped.
        val szs = sizes(file, partBytes)
        val total = szs.size
        val buf = ByteArray(65536)
        return RandomAccessFile(file, "r").use { input ->
            (1..total).map { i ->
                File(dir, "${file.name}.part${i}of$total").also { dst ->
                    var left = szs[i - 1]
                    dst.outputStream().use { out ->
                        while (left > 0) {
                            val n = input.read(buf, 0, minOf(buf.size.toLong(), left).toInt())
                            // If the file ends sooner than the sizes predicted, the copy stops
                            // early and that piece comes out short.
                            if (n < 0) break
                            out.write(buf, 0, n)
                            left -= n
                        }
                    }
                }
            }
        }
    }

    // ——— 接收侧 ———

    /** 一个分片事件里能读出的信息。 */
    data class Part(
        val url: String,
        val index: Int,       // 1-based
        val count: Int,
        val wholeSha: String,
        val wholeSize: Long,
        val name: String,
    )

    /** 从 imeta 列表里筛出分片，按原文件分组，组内按序号排好。 */
    fun groups(metas: List<Map<String, String>>): List<List<Part>> =
        metas.mapNotNull { f ->
            if (!isPart(f) || f["url"] == null || !WHOLE.matches(f["whole"]!!)) return@mapNotNull null
            /**
             * A non-numeric half makes the lambda return null for the whole entry, so it is
             * skipped rather than failing.
             */
            val nums = f["part"]!!.split("/").map { it.trim().toIntOrNull() ?: return@mapNotNull null }
            /**
             * Rejects shapes like "3/2", "0/4" or "1/2/3"; the index must lie in 1..count.
             */
            if (nums.size != 2 || nums[1] < 1 || nums[0] !in 1..nums[1]) return@mapNotNull null
            val (i, n) = nums
            Part(f["url"]!!, i, n, f["whole"]!!, f["wholesize"]?.toLongOrNull() ?: 0, f["name"].orEmpty().ifBlank { zhEn("大文件", "Large file") })
        }
            .groupBy { it.wholeSha }.values
            .map { it.sortedBy { p -> p.index } }

    /**
     * 抓齐全部分片到 [tmpDir]，按序拼成 [out]，再用 `whole` 校验 sha256；
     * 对不上就删掉 [out] 并报错。
     */
    fun fetchWhole(
        blossom: Blossom,
        http: OkHttpClient,
        parts: List<Part>,
        out: File,
        tmpDir: File,
        progress: (done: Int, total: Int) -> Unit = { _, _ -> },
    ) {
        val n = parts.first().count
        // This requires non-empty parts and indices exactly 1..n, so duplicate or missing pieces
        // both fail here before any download starts.
        check(parts.size == n && parts.map { it.index } == (1..n).toList()) {
            zhEn("缺了几份（收到 ${parts.size}/$n）", "Some parts are missing (got ${parts.size}/$n)")
        }
        tmpDir.mkdirs()
        // Temp names combine the first 12 hash characters with the index, which keeps pieces from
        // different files apart.
        val pieces = parts.map { p -> File(tmpDir, "${p.wholeSha.take(12)}.part${p.index}") }
        try {
            parts.zip(pieces).forEach { (p, f) ->
                blossom.download(http, p.url, f)
                progress(p.index, n)
            }
            join(pieces, out)
        } finally {
            // The temp pieces are removed whether the download or the join succeeded or threw.
            pieces.forEach { it.delete() }
        }
        val got = sha256Hex(out)
        // On a mismatch the joined file is deleted before error throws an IllegalStateException,
        // so no unverified output is left behind.
        if (!got.equals(parts.first().wholeSha, ignoreCase = true)) {
            out.delete(); error(zhEn("合起来的文件不对（校验码不符），请重新下载", "The joined file is wrong (checksum mismatch). Please download it again"))
        }
    }

    /** 把按序排好的分片流拼成 [out]。 */
    fun join(pieces: List<File>, out: File) {
        out.parentFile?.mkdirs()
        // The pieces are appended in list order, so the caller must pass them sorted; any existing
        // out file is overwritten.
        out.outputStream().use { o -> pieces.forEach { f -> f.inputStream().use { it.copyTo(o) } } }
    }

    fun sha256Hex(file: File): String {
        val md = MessageDigest.getInstance("SHA-256")
        file.inputStream().use { ins ->
            val buf = ByteArray(65536)
            // The file is hashed in 64 KiB chunks, so it is never held in memory whole.
            while (true) { val n = ins.read(buf); if (n < 0) break; md.update(buf, 0, n) }
        }
        return Hex.encode(md.digest())
    }
}
