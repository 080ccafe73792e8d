/*
 * Cuts one long MP4, held in memory or on disk, into several shorter MP4s that each play alone,
 * and builds the names and notes that go with them. `movie` scans the top-level boxes without
 * loading `mdat` and turns `moov` into per-track sample tables. `plan` decides whether a cut is
 * needed, and `cut` picks a sample range per track for each piece, with the boundaries placed at
 * keyframes of a reference track. `build` then writes a fresh `ftyp`, a rebuilt `moov` and a
 * single `mdat` that interleaves the samples one second at a time. `makers` and `fileMakers` hand
 * back lazy producers, so each piece is built only when it is invoked, and `orSay` turns any
 * cutting failure into a readable `IllegalStateException`.
 */
package com.syvilix.buzzassistant

import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.io.File
import java.io.OutputStream
import java.io.RandomAccessFile
import java.nio.ByteBuffer

// 只用安卓自带的东西切一个普通 mp4，不引依赖。
object Mp4Cut {//等于Java里的单例,Kotlin没有static关键字
    const val LIMIT_SECONDS = 10 * 60 //常量定义 10 * 60 在编译阶段就算出来了，int

    // 每段别顶满；cut 按 ceil 把剩下的时长均分
    const val PIECE_SECONDS = 590

    // 不超过这个秒数就整条发，不切
    private const val WHOLE_UP_TO = 595.0
    /**
     * `track` rejects any `stsz` sample count above this as Uncuttable, which bounds the size of
     * every per-track array.
     */
    private const val MAX_SAMPLES = 3_000_000
    /**
     * A `moov` box larger than 200 MiB is rejected before it is read into memory.
     */
    private const val MAX_INDEX = 200L * 1024 * 1024
    // mdat 用 32 位长度
    private const val MAX_PIECE = 4_294_967_296L - 16

    /**
     * The value has the form "seg i/count"; `pieceCount` counts the distinct values of this field.
     */
    fun imetaField(index: Int, count: Int) = "seg $index/$count"

    /**
     * Identical `seg` values collapse into one, and tags with no `seg` field still count as one
     * piece.
     */
    fun pieceCount(tags: List<List<String>>) =
        tags.mapNotNull { ImetaWire.fields(it)["seg"] }.distinct().size.coerceAtLeast(1)

    /**
     * Only the last extension is dropped, so "a.b.mov" with 2 of 3 becomes "a.b_第2段共3段.mp4"; a
     * name with no dot is kept whole.
     */
    fun pieceName(name: String, index: Int, count: Int) =
        "${name.substringBeforeLast('.')}_第${index}段共${count}段.mp4"

    fun bodyLine(name: String, count: Int) =
        "📎 $name（超过 10 分钟，按时间切成 $count 段，每段都能直接播放，请按顺序看）"

    /**
     * The text opens with a comma and closes with a full-width parenthesis, so it continues a
     * sentence whose parenthesis is already open; the extra instruction appears only when
     * `Company.current.office` is true.
     */
    fun recordingNote(count: Int) =
        "，超过 10 分钟，按时间切成 $count 段，请先${if (Company.current.office) "用 transcribe.py " else ""}按顺序听完全部 $count 段再回复）"

    /**
     * Only the index is parsed, and the length is that of the longest track; any
     * `RuntimeException`, Uncuttable included, gives null.
     */
    fun seconds(file: ByteArray): Double? = try { movie(InMemory(file)).seconds } catch (e: RuntimeException) { null }

    /**
     * Every piece is built at once here, so all of them sit in memory together.
     */
    fun pieces(
        file: ByteArray,
        pieceSeconds: Int = PIECE_SECONDS,
        wholeUpTo: Double = WHOLE_UP_TO,
    ): List<ByteArray> = makers(file, pieceSeconds, wholeUpTo).map { it() }

    /**
     * When `plan` returns null (the file is unreadable, or short enough), the result is a single
     * maker that returns the original array untouched. Otherwise every maker rebuilds its own
     * piece from the shared `InMemory` source.
     */
    fun makers(
        file: ByteArray,
        pieceSeconds: Int = PIECE_SECONDS,
        wholeUpTo: Double = WHOLE_UP_TO,
    ): List<() -> ByteArray> {
        val src = InMemory(file)
        val plan = plan(src, pieceSeconds, wholeUpTo) ?: return listOf { file }
        return plan.pieces.map { parts -> { orSay(plan.movie) {
            val built = src.build(plan.movie, parts)
            // The buffer is given the computed total up front, so it does not have to grow while
            // writing.
            ByteArrayOutputStream(built.total.toInt()).also { built.write(it) }.toByteArray()
        } } }
    }

    // 切不开就换成给人看的提示
    private fun <T> orSay(m: Movie, make: () -> T) = try { make() } catch (e: RuntimeException) {
        // An Uncuttable carries its own reason; any other `RuntimeException`, such as an index
        // error from a malformed table, gets the generic wording.
        val why = if (e is Uncuttable) e.message else zhEn("格式读不懂", "Unreadable format")
        // The minutes are truncated: 1234 seconds shows as 20.
        val minutes = (m.seconds / 60).toInt()
        throw IllegalStateException(
            zhEn(
                "这条有 $minutes 分钟，中继一条最多收 10 分钟，App 又切不开它（$why），请先剪成 10 分钟以内再发",
                "This one is $minutes minutes. The relay accepts up to 10 minutes each and the app can't cut it ($why). Please trim it to under 10 minutes and send again",
            ),
        )
    }

    /**
     * The on-disk variant returns null, rather than a whole-file maker, when no cut is needed.
     * Planning opens the file once and closes it again. Each maker reopens the file itself, so the
     * makers can run later and one at a time, writing through a 64 KiB buffer.
     */
    fun fileMakers(
        file: File,
        pieceSeconds: Int = PIECE_SECONDS,
        wholeUpTo: Double = WHOLE_UP_TO,
    ): List<(File) -> Unit>? {
        val plan = RandomAccessFile(file, "r").use { plan(OnDisk(it), pieceSeconds, wholeUpTo) } ?: return null
        return plan.pieces.map { parts ->
            { out: File -> orSay(plan.movie) {
                RandomAccessFile(file, "r").use { input ->
                    val built = OnDisk(input).build(plan.movie, parts)
                    out.outputStream().buffered(64 * 1024).use { built.write(it) }
                }
            } }
        }
    }

    /**
     * For each piece there is one triple per track: the track, its first sample (inclusive) and
     * its end sample (exclusive).
     */
    private class Plan(val movie: Movie, val pieces: List<List<Triple<Track, Int, Int>>>)

    /**
     * A file that fails to parse gives null, so it is sent whole. A file that parses but cannot be
     * cut raises through `orSay` instead.
     */
    private fun plan(src: Source, pieceSeconds: Int, wholeUpTo: Double): Plan? {
        val m = try { movie(src) } catch (e: RuntimeException) { return null }
        if (m.seconds <= wholeUpTo) return null
        return Plan(m, orSay(m) { cut(m, pieceSeconds) })
    }

    /**
     * Reads 4 big-endian bytes as unsigned: ff ff ff ff gives 4294967295, not -1.
     */
    private fun u32(b: ByteArray, p: Int) = ByteBuffer.wrap(b, p, 4).int.toLong() and 0xffffffffL

    private class Uncuttable(message: String) : RuntimeException(message)

    /**
     * `start` is where the header begins, `head` is the header length (8 or 16), and `size` is the
     * full length including the header.
     */
    private class Box(val type: String, val start: Int, val head: Int, val size: Int) {
        val body get() = start + head
        val end get() = start + size
    }

    /**
     * Walks sibling boxes in [from, to). A size of 1 means a 64-bit size follows, and 0 means the
     * box runs to `to`. The walk stops quietly at the first box that does not fit, so a box after
     * it shows up as missing in `one`.
     */
    private fun boxes(b: ByteArray, from: Int, to: Int): List<Box> {
        val out = mutableListOf<Box>()
        var p = from
        while (p + 8 <= to) {
            var size = u32(b, p)
            var head = 8
            if (size == 1L) {  // 64 位大小
                if (p + 16 > to) break
                size = ByteBuffer.wrap(b, p + 8, 8).long
                head = 16
            } else if (size == 0L) size = (to - p).toLong()
            if (size < head || size > to - p) break  // 越界直接止步
            // Latin-1 maps every byte to exactly one char, so the type is always 4 chars long.
            out += Box(String(b, p + 4, 4, Charsets.ISO_8859_1), p, head, size.toInt())
            p += size.toInt()
        }
        return out
    }

    /**
     * Returns the first box of that type, or throws Uncuttable.
     */
    private fun one(list: List<Box>, type: String) =
        list.find { it.type == type } ?: throw Uncuttable(zhEn("少了 $type", "Missing $type"))

    private fun of(b: ByteArray, x: Box) = b.copyOfRange(x.start, x.end)

    /**
     * The sample arrays run in parallel: each is indexed by sample number and has length `n`.
     */
    private class Track(
        val tkhd: ByteArray,
        val mdhd: ByteArray,  // 带着时间刻度
        val hdlr: ByteArray,
        val video: Boolean,
        val minf: List<ByteArray>,  // 不含样本表本体:样本表整张换新的
        val stsd: ByteArray,
        val timescale: Long,
        val offset: LongArray,  // 样本在原文件的偏移
        val size: IntArray,
        val dts: LongArray,  // 各样本的解码时刻
        val dur: IntArray,
        val cto: IntArray?,  // 显示时间偏移；没有 ctts 时为 null
        val cttsVersion: Int,  // 1 的偏移可以是负数
        val sync: BooleanArray?,  // 哪些是关键帧
    ) {
        val n get() = size.size
        // The end of the last sample: a last dts of 90000 plus a dur of 3000 at timescale 30000
        // gives 3.1 seconds.
        val seconds get() = (dts[n - 1] + dur[n - 1]).toDouble() / timescale
        fun time(i: Int) = dts[i].toDouble() / timescale
        // A binary search for the first sample whose decode time is at or after t, giving n if
        // there is none; times 0, 1, 2 with t = 1.5 give 2.
        fun firstAt(t: Double): Int {
            var lo = 0; var hi = n
            while (lo < hi) { val mid = (lo + hi) ushr 1; if (time(mid) < t) lo = mid + 1 else hi = mid }
            return lo
        }
    }

    private class Movie(val ftyp: ByteArray, val mvhd: ByteArray, val timescale: Long, val tracks: List<Track>) {
        /**
         * This needs at least one track, which `movie` guarantees.
         */
        val seconds = tracks.drop(1).fold(tracks.first().seconds) { a, t -> maxOf(a, t.seconds) }
    }

    /**
     * `bytes` returns a fresh array, while `copy` streams bytes straight to the output.
     */
    private interface Source { val length: Long; fun bytes(at: Long, n: Int): ByteArray; fun copy(at: Long, n: Int, out: OutputStream) }

    private class InMemory(val b: ByteArray) : Source {
        override val length get() = b.size.toLong()
        override fun bytes(at: Long, n: Int) = b.copyOfRange(at.toInt(), at.toInt() + n)
        override fun copy(at: Long, n: Int, out: OutputStream) = out.write(b, at.toInt(), n)
    }

    /**
     * Every call seeks the same `RandomAccessFile`. The buffer grows to the largest sample seen
     * and keeps that size.
     */
    private class OnDisk(val f: RandomAccessFile) : Source {
        override val length = f.length()
        override fun bytes(at: Long, n: Int) = ByteArray(n).also { f.seek(at); f.readFully(it) }
        private var buf = ByteArray(64 * 1024)
        override fun copy(at: Long, n: Int, out: OutputStream) {
            if (n > buf.size) buf = ByteArray(n)
            f.seek(at); f.readFully(buf, 0, n); out.write(buf, 0, n)
        }
    }

    /**
     * Reads at most 16 header bytes per top-level box, so `mdat` is never loaded. Only `ftyp` (up
     * to 4096 bytes) and the first `moov` are read. A top-level `moof`, or an `mvex` inside
     * `moov`, marks a fragmented file as Uncuttable.
     */
    private fun movie(src: Source): Movie {
        var ftyp: ByteArray? = null
        var moov: ByteArray? = null
        var moovHead = 8
        var p = 0L
        while (p + 8 <= src.length) {
            val h = src.bytes(p, minOf(16L, src.length - p).toInt())
            var size = u32(h, 0); var head = 8
            if (size == 1L) { if (h.size < 16) break; size = ByteBuffer.wrap(h, 8, 8).long; head = 16 }
            else if (size == 0L) size = src.length - p
            if (size < head || size > src.length - p) break
            when (String(h, 4, 4, Charsets.ISO_8859_1)) {
                "ftyp" -> if (ftyp == null && size <= 4096) ftyp = src.bytes(p, size.toInt())
                "moof" -> throw Uncuttable(zhEn("分片格式", "Fragmented format"))
                "moov" -> if (moov == null) { if (size > MAX_INDEX) throw Uncuttable(zhEn("索引太大", "Index too big")); moov = src.bytes(p, size.toInt()); moovHead = head }
            }
            // A box of size 0 takes everything that remains, so this step ends the loop.
            p += size
        }
        val b = moov ?: throw Uncuttable(zhEn("少了 moov", "Missing moov"))
        val inside = boxes(b, moovHead, b.size)
        if (inside.any { it.type == "mvex" }) throw Uncuttable(zhEn("分片格式", "Fragmented format"))
        val mvhd = one(inside, "mvhd")
        val tracks = inside.filter { it.type == "trak" }
            .mapNotNull { track(b, it, src.length) }
        if (tracks.isEmpty()) throw Uncuttable(zhEn("没有画面也没有声音", "No video and no audio"))
        // A built `ftyp` stands in when none was read. In `mvhd`, version 1 uses 64-bit times, so
        // the timescale sits at offset 20 instead of 12.
        return Movie(
            ftyp ?: box("ftyp", "isom".toByteArray() + byteArrayOf(0, 0, 2, 0) + "isomiso2avc1mp41".toByteArray()),
            of(b, mvhd), u32(b, mvhd.body + if (b[mvhd.body].toInt() == 1) 20 else 12), tracks,
        )
    }

    /**
     * Follows trak, then mdia, then minf, then stbl; each `one` throws Uncuttable when its box is
     * missing.
     */
    private fun track(b: ByteArray, trak: Box, length: Long): Track? {
        val t = boxes(b, trak.body, trak.end)
        val mdia = boxes(b, one(t, "mdia").body, one(t, "mdia").end)
        val mdhd = one(mdia, "mdhd")
        val hdlr = one(mdia, "hdlr")
        // The handler type follows the version/flags word and the pre_defined field.
        val handler = String(b, hdlr.body + 8, 4, Charsets.ISO_8859_1)
        // 只留画面和声音轨，其余的轨丢掉
        if (handler != "vide" && handler != "soun") return null
        val minf = boxes(b, one(mdia, "minf").body, one(mdia, "minf").end)
        val stbl = boxes(b, one(minf, "stbl").body, one(minf, "stbl").end)
        fun of(x: Box) = of(b, x)
        val timescale = u32(b, mdhd.body + if (b[mdhd.body].toInt() == 1) 20 else 12)
        if (timescale <= 0L) throw Uncuttable(zhEn("时间刻度不对", "Wrong timescale"))

        val stsz = one(stbl, "stsz")
        // A non-zero uniform size means every sample has that size and no per-sample list follows;
        // the sample count sits at offset 8.
        val uniform = u32(b, stsz.body + 4).toInt()
        val n = u32(b, stsz.body + 8)
        if (n < 1 || n > MAX_SAMPLES) throw Uncuttable(zhEn("样本数不对", "Wrong sample count"))
        val size = IntArray(n.toInt()) { if (uniform != 0) uniform else u32(b, stsz.body + 12 + it * 4).toInt() }

        val stco = stbl.find { it.type == "stco" }
        val co64 = stbl.find { it.type == "co64" }
        // The chunk count is the entry_count of whichever chunk-offset table is present; a 32-bit
        // `stco` wins over `co64`.
        val chunks = u32(b, (stco ?: co64 ?: throw Uncuttable(zhEn("少了 stco", "Missing stco"))).body + 4).toInt()
        val stsc = one(stbl, "stsc")
        val offset = LongArray(size.size)
        var s = 0
        // Each `stsc` row gives its first chunk (1-based) and the samples per chunk, and covers
        // every chunk up to the next row's first. Rows (1,2),(3,1) over 4 chunks give 2+2+1+1 = 6
        // samples. The samples in a chunk lie back to back from the chunk's offset.
        for (r in 0 until u32(b, stsc.body + 4).toInt()) {
            val at = stsc.body + 8 + r * 12
            val first = u32(b, at).toInt() - 1
            val per = u32(b, at + 4).toInt()
            if (u32(b, at + 8) != 1L) throw Uncuttable(zhEn("中途换了编码", "Encoding changes partway"))  // 摆不下第二本 stsd
            val last = if (r + 1 < u32(b, stsc.body + 4).toInt()) u32(b, at + 12).toInt() - 1 else chunks
            for (c in first until last) {
                val off = trackChunkAt(stco, b, co64, c)
                var o = off
                for (k in 0 until per) {
                    // Chunks that promise more samples than `stsz` lists are cut short here;
                    // having too few is caught after the loop.
                    if (s >= size.size) break
                    if (o < 0 || o + size[s] > length) throw Uncuttable(zhEn("文件不完整", "File is incomplete"))
                    offset[s] = o; o += size[s]; s++
                }
            }
        }
        if (s != size.size) throw Uncuttable(zhEn("样本表对不上", "Sample table doesn't match"))

        // stts 展开成各样本的 dts 和时长，ctts 单独存
        val dts = LongArray(size.size)
        val dur = IntArray(size.size)
        // Expands the (count, delta) rows: (3,1000),(1,500) gives dts 0, 1000, 2000, 3000 and
        // durations 1000, 1000, 1000, 500.
        run {
            val stts = one(stbl, "stts")
            var s = 0
            var clock = 0L
            for (r in 0 until u32(b, stts.body + 4).toInt()) {
                val delta = u32(b, stts.body + 12 + r * 8).toInt()
                var k = u32(b, stts.body + 8 + r * 8)
                while (k-- > 0 && s < size.size) { dts[s] = clock; dur[s] = delta; clock += delta; s++ }
            }
            if (s != size.size) throw Uncuttable(zhEn("时间表对不上", "Time table doesn't match"))
        }
        val ctts = stbl.find { it.type == "ctts" }
        // The composition offsets are expanded in the same way; samples past the end of the table
        // stay 0. `toInt` wraps large unsigned values to negative, which matches signed version-1
        // entries.
        val cto = ctts?.let { ct ->
            val out = IntArray(size.size)
            var i = 0
            for (r in 0 until u32(b, ct.body + 4).toInt()) {
                val v = u32(b, ct.body + 12 + r * 8).toInt()
                var k = u32(b, ct.body + 8 + r * 8)
                while (k-- > 0 && i < out.size) out[i++] = v
            }
            out
        }
        // Keyframe numbers are 1-based and out-of-range entries are ignored. With no `stss` the
        // value is null, and `cut` then treats every sample as a cut point.
        val sync = stbl.find { it.type == "stss" }?.let { st ->
            BooleanArray(size.size).also {
                for (r in 0 until u32(b, st.body + 4).toInt()) {
                    val i = u32(b, st.body + 8 + r * 4).toInt() - 1
                    if (i in it.indices) it[i] = true
                }
            }
        }

        return Track(
            of(one(t, "tkhd")), of(mdhd), of(hdlr), handler == "vide",
            minf.filter { it.type != "stbl" }.map { of(it) },
            of(one(stbl, "stsd")), timescale,
            offset, size, dts, dur, cto, ctts?.let { b[it.body].toInt() } ?: 0, sync,
        )
    }

    // 剩下的时长按 pieceSeconds 均分，刀口往回退到关键帧
    private fun cut(m: Movie, pieceSeconds: Int): List<List<Triple<Track, Int, Int>>> {
        // The reference track is the first video track, or else the first track. With 1500 seconds
        // and 590 per piece: k = ceil(2.54) = 3, so the target is 500. At the next pass k = 2,
        // which targets about 1000. The remaining 500 stops the loop, giving three pieces.
        val ref = m.tracks.find { it.video } ?: m.tracks[0]
        val starts = arrayListOf(0)  // 第 i 段的样本区间[starts[i], end)
        while (m.seconds - ref.time(starts.last()) > pieceSeconds) {
            val from = starts.last()
            val remain = m.seconds - ref.time(from)
            val k = Math.ceil(remain / pieceSeconds)  // 剩余分成几段，均分，结尾别只剩几十秒
            val target = ref.time(from) + remain / k
            var j = ref.firstAt(target)  // 时间落点
            // Steps back so that j is the last sample at or before the target.
            if (j == ref.n || ref.time(j) > target) j--
            // 往回找关键帧
            while (j > from && ref.sync != null && !ref.sync[j]) j--
            if (j <= from) throw Uncuttable(
                zhEn(
                    "${pieceSeconds / 60} 分钟里没有一个能下刀的关键帧",
                    "No keyframe to cut at within ${pieceSeconds / 60} minutes",
                ),
            )
            starts += j
        }
        // The reference track uses the exact start samples. Every other track is split at the
        // reference track's decode times, starting from 0 in the first piece and running to its
        // end in the last, so no sample is lost or repeated. A track with no samples in a piece is
        // left out.
        return starts.indices.map { i ->
            val from = ref.time(starts[i])
            val to = starts.getOrNull(i + 1)?.let { ref.time(it) }
            m.tracks.mapNotNull { t ->
                val a = if (t === ref) starts[i] else if (i == 0) 0 else t.firstAt(from)
                val n = if (to == null) t.n else if (t === ref) starts[i + 1] else t.firstAt(to)
                if (a < n) Triple(t, a, n) else null
            }
        }
    }

    // 各轨样本按秒分块，按秒交错写进 mdat
    private class Chunk(val track: Int, val from: Int, val to: Int, val second: Long) {
        /**
         * The offset of this chunk inside the `mdat` payload, set by `build`.
         */
        var at = 0L
    }

    /**
     * Groups each track's samples by whole seconds since the piece's first dts, then sorts by
     * second and then track so the tracks interleave. `moov` is built twice: first with base 0
     * just to measure it, since the 32-bit `stco` entries keep its size the same, and then with
     * the real base.
     */
    private fun Source.build(
        m: Movie,
        parts: List<Triple<Track, Int, Int>>,
    ): Built {
        val chunks = parts.flatMapIndexed { ti, (t, a, b) -> var s = a; buildList {
            while (s < b) {
                // At timescale 1000, with `dts[a]` = 5000 and `dts[s]` = 6999, the second is 1.
                val second = (t.dts[s] - t.dts[a]) / t.timescale
                var e = s + 1
                while (e < b && (t.dts[e] - t.dts[a]) / t.timescale == second) e++
                add(Chunk(ti, s, e, second)); s = e
            }
        } }.sortedWith(compareBy({ it.second }, { it.track }))
        var data = 0L
        for (c in chunks) {
            c.at = data
            for (i in c.from until c.to) data += parts[c.track].first.size[i]
        }
        val total = data
        val head = m.ftyp.size + moov(m, parts, chunks, 0).size + 8
        if (head + total > MAX_PIECE) throw Uncuttable(zhEn("切出来的一段超过 4GB", "A cut piece is over 4GB"))
        return Built(head + total) { out ->
            out.write(m.ftyp)
            out.write(moov(m, parts, chunks, head.toLong()))
            // The 32-bit `mdat` size counts its own 8-byte header.
            out.write(ByteBuffer.allocate(8).putInt((total + 8).toInt()).put("mdat".toByteArray(Charsets.ISO_8859_1)).array())
            // Samples are copied in chunk order, which matches the offsets already written into
            // `stco`.
            for (c in chunks) { val t = parts[c.track].first; for (i in c.from until c.to) copy(t.offset[i], t.size[i], out) }
        }
    }

    /**
     * The size is known before any writing happens; `write` can run later.
     */
    private class Built(val total: Long, val write: (OutputStream) -> Unit)

    /**
     * The duration is counted in track ticks and converted to the movie timescale for `tkhd` and
     * `mvhd`: 900000 ticks at 90000 give 10000 at a movie timescale of 1000.
     */
    private fun moov(m: Movie, parts: List<Triple<Track, Int, Int>>, chunks: List<Chunk>, base: Long): ByteArray {
        var longest = 0L
        val traks = parts.mapIndexed { ti, (t, a, b) ->
            val ticks = t.dts[b - 1] + t.dur[b - 1] - t.dts[a]
            val shown = ticks * m.timescale / t.timescale
            longest = maxOf(longest, shown)
            val mine = chunks.filter { it.track == ti }
            // `stts` rows are (count, delta), while `runs` gives (value, count), so each pair is
            // swapped.
            val sttsTbl = table("stts", 0, (a until b).map { t.dur[it] }.runs().flatMap { listOf(it.second, it.first) })
            val cttsTbl = t.cto?.let { cto ->
                table("ctts", t.cttsVersion, (a until b).map { cto[it] }.runs().flatMap { listOf(it.second, it.first) })
            } ?: ByteArray(0)  // 原来没有 ctts 就不写
            // Keyframes are renumbered from 1 at the piece's first sample.
            val stssTbl = t.sync?.let { s -> table("stss", 0, (a until b).mapNotNull { if (s[it]) it - a + 1 else null }) } ?: ByteArray(0)
            // Runs of chunks with the same sample count become one `stsc` row, with `first`
            // holding the 1-based chunk number: counts 30, 30, 25 become rows (1,30,1) and
            // (3,25,1).
            var first = 1
            // 样本描述只有一本，每块都指第 1 本
            val stscTbl = table("stsc", 0, mine.map { it.to - it.from }.runs().flatMap { (per, k) -> listOf(first, per, 1).also { first += k } }, rows = 3)
            // The uniform size is written as 0, so every sample size is always listed.
            val stszTbl = full("stsz", 0) { o ->
                o.writeInt(0); o.writeInt(b - a)
                for (i in a until b) o.writeInt(t.size[i])
            }
            // The entries are absolute offsets in the piece: base plus the chunk's place in the
            // payload.
            val stcoTbl = table("stco", 0, mine.map { (base + it.at).toInt() })
            val stbl = box("stbl", t.stsd, sttsTbl, cttsTbl, stssTbl, stscTbl, stszTbl, stcoTbl)
            // Durations are patched at fixed header offsets: the version byte at 8 selects the
            // 64-bit field at the second offset or the 32-bit field at the first offset.
            val tkhd = lasting(t.tkhd, shown, 28, 36)
            // `mdhd` takes the duration in the track's own ticks.
            val mdhd = lasting(t.mdhd, ticks, 24, 32)
            box("trak", tkhd, box("mdia", mdhd, t.hdlr, box("minf", *t.minf.toTypedArray(), stbl)))
        }
        /**
         * `mvhd` takes the longest track duration, in movie timescale.
         */
        return box("moov", lasting(m.mvhd, longest, 24, 32), *traks.toTypedArray())
    }

    /**
     * Copies the header so the parsed track bytes stay unchanged; byte 8 is the version that comes
     * after the 8-byte box header.
     */
    private fun lasting(header: ByteArray, duration: Long, at0: Int, at1: Int) = header.copyOf().also {
        if (it[8].toInt() == 1) ByteBuffer.wrap(it, at1, 8).putLong(duration)
        else ByteBuffer.wrap(it, at0, 4).putInt(duration.toInt())
    }

    /**
     * An empty part adds nothing, so a table left as `ByteArray(0)` simply does not appear.
     */
    private fun box(type: String, vararg parts: ByteArray) =
        ByteArrayOutputStream().let { out ->
            out.write(ByteBuffer.allocate(8).putInt(8 + parts.sumOf { it.size }).put(type.toByteArray(Charsets.ISO_8859_1)).array())
            parts.forEach { out.write(it) }
            out.toByteArray()
        }

    /**
     * The version goes in the top byte, and the flags are always zero.
     */
    private fun full(type: String, version: Int, write: (DataOutputStream) -> Unit) =
        ByteArrayOutputStream().also { DataOutputStream(it).use { o -> o.writeInt(version shl 24); write(o) } }.toByteArray()
            .let { box(type, it) }

    /**
     * The entry count is `numbers.size / rows`; stts and ctts default to 2 numbers per row, `stsc`
     * passes 3, and the rest use 1.
     */
    private fun table(type: String, version: Int, numbers: List<Int>, rows: Int = if (type == "stts" || type == "ctts") 2 else 1) =
        full(type, version) { o -> o.writeInt(numbers.size / rows); numbers.forEach(o::writeInt) }

    /**
     * `c` is zero-based; `stco` entries are 4 bytes and `co64` entries are 8.
     */
    private fun trackChunkAt(stco: Box?, b: ByteArray, co64: Box?, c: Int): Long =
        if (stco != null) u32(b, stco.body + 8 + c * 4)
        else ByteBuffer.wrap(b, co64!!.body + 8 + c * 8, 8).long

    /**
     * Run-length encodes the list: [5,5,7] gives [(5,2),(7,1)].
     */
    private fun List<Int>.runs() = buildList<Pair<Int, Int>> { for (v in this@runs) if (lastOrNull()?.first == v) this[lastIndex] = v to (last().second + 1) else add(v to 1) }
}
