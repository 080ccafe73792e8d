package com.syvilix.buzzassistant

import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer

/**
 * MP4 → fast-start with no remuxing: keep ftyp (+leading boxes), put moov before mdat, and
 * rewrite every chunk-offset table to the new positions. Only the small index is rewritten,
 * never the video.
 */
object FastStart {

    private val CONTAINERS = setOf("moov", "trak", "mdia", "minf", "stbl", "edts", "dinf")

    // Metadata boxes dropped from the moov.
    private val METADATA = setOf("udta", "meta", "uuid", "tref")

    // Track media we keep: video + audio.
    private val MEDIA_TRACKS = setOf("vide", "soun")
    private val TOP_LEVEL = setOf("ftyp", "styp", "mdat", "free", "skip", "wide", "moof", "mfra", "sidx")

    /**
     * Returns a fast-start MP4, or the input unchanged if there's nothing to do. Throws
     * [IllegalStateException] when the moov can't be rewritten.
     */
    fun process(file: ByteArray): ByteArray {
        val boxes = topLevel(file) ?: return file
        val moovIdx = boxes.indexOfFirst { it.type == "moov" }.takeIf { it >= 0 } ?: return file
        val mdatIdx = boxes.indexOfFirst { it.type == "mdat" }.takeIf { it >= 0 } ?: return file

        // Strips the moov body and rebuilds it with a fresh 8-byte header. Its size can shrink,
        // which is why offsets are patched against the new layout.
        val moov = box("moov", strip(file, boxes[moovIdx].start + 8, boxes[moovIdx].start + boxes[moovIdx].size))
        // Only known top-level boxes are copied, so unknown ones and the old moov are dropped from
        // the output.
        val keep = boxes.filter { it.type in TOP_LEVEL }
        // Anything before the original mdat stays in front (ftyp), rest follows the new moov.
        val before = keep.filter { it.start < boxes[mdatIdx].start }
        // The mdat and everything after it move behind the new moov.
        val after = keep.filter { it.start >= boxes[mdatIdx].start }

        // Lay out the output so we know every box's new offset before patching anything.
        val newStart = HashMap<Box, Int>()
        var cur = 0
        for (b in before) { newStart[b] = cur; cur += b.size }
        // Reserves room for the moov between the leading boxes and the mdat.
        cur += moov.size
        for (b in after) { newStart[b] = cur; cur += b.size }

        // Checked only after layout, since it compares the stripped moov size. Any dropped box,
        // any metadata removed or any trailing bytes past the last box force a rewrite.
        if (boxes[moovIdx].start < boxes[mdatIdx].start && moov.size == boxes[moovIdx].size
            && keep.size == boxes.size - 1 && boxes.last().start + boxes.last().size == file.size
        ) return file // already fast-start and nothing to strip

        // Point every chunk offset at where its data lands in the output.
        patchOffsets(moov, from = 8, to = moov.size) { off ->
            val owner = keep.firstOrNull { off in it.start until it.start + it.size }
                ?: error(zhEn("视频数据位置不对，无法处理", "Video data is in the wrong place, can't process it"))
            // Rebases an offset from its old box to that box's new start. An offset 100 bytes into
            // an mdat at 4000 that now starts at 600 becomes 700.
            off - owner.start + newStart.getValue(owner)
        }

        val out = ByteArrayOutputStream(file.size)
        before.forEach { out.write(file, it.start, it.size) }
        out.write(moov)
        after.forEach { out.write(file, it.start, it.size) }
        return out.toByteArray()
    }

    /** One-line box summary, for diagnostics when a file still won't play. */
    fun boxes(file: ByteArray): String {
        val top = topLevel(file) ?: return "not an MP4 (${file.size} bytes)"
        return top.joinToString(", ") { t -> describe(file, t) }
    }

    private class Box(val type: String, val start: Int, val size: Int)

    private fun topLevel(b: ByteArray): List<Box>? {
        val out = ArrayList<Box>()
        var p = 0
        /**
         * Box headers are a 32-bit big-endian size then a fourcc. Size 1 means a 64-bit size
         * follows and size 0 means the box runs to end of file.
         */
        while (p + 8 <= b.size) {
            var size = u32(b, p)
            val type = String(b, p + 4, 4, Charsets.ISO_8859_1)
            if (size == 1L) {
                if (p + 16 > b.size) return null
                size = java.nio.ByteBuffer.wrap(b, p + 8, 8).long
            } else if (size == 0L) size = (b.size - p).toLong()
            // A box smaller than its own header would never advance p, and one past the end would
            // read out of bounds.
            if (size < 8 || p + size > b.size) {
                // A bad trailing box is tolerated once both moov and mdat have been seen.
                if (out.any { it.type == "moov" } && out.any { it.type == "mdat" }) break
                return null
            }
            out.add(Box(type, p, size.toInt()))
            p += size.toInt()
        }
        /**
         * Rejects input that neither starts with ftyp nor has a moov, so non-MP4 bytes return
         * null.
         */
        if (out.firstOrNull()?.type != "ftyp" && out.none { it.type == "moov" }) return null
        return out
    }

    /**
     * Rebuilds [from,to) of a `moov`, dropping metadata boxes and any track whose handler is
     * neither video nor audio (tracks without a readable handler are kept).
     */
    private fun strip(b: ByteArray, from: Int, to: Int): ByteArray {
        val out = ByteArrayOutputStream()
        var p = from
        while (p + 8 <= to) {
            // Nested sizes are read as 32-bit only. A 64-bit size of 1 fails the size check and
            // throws.
            val size = u32(b, p).toInt()
            if (size < 8 || p + size > to) throw IllegalStateException(zhEn("视频格式损坏，无法处理", "Video format is damaged, can't process it"))
            val type = String(b, p + 4, 4, Charsets.ISO_8859_1)
            when {
                type in METADATA -> {} // dropped
                type == "trak" -> {
                    val h = handler(b, p + 8, p + size)
                    // Containers are rebuilt recursively so their headers match the shortened
                    // bodies.
                    if (h == null || h in MEDIA_TRACKS) out.write(box(type, strip(b, p + 8, p + size)))
                    // else: a non-media track — drop it
                }
                type in CONTAINERS -> out.write(box(type, strip(b, p + 8, p + size)))
                type == "cmov" -> error(zhEn("视频头是压缩格式，无法处理", "Video header is compressed, can't process it")) // can't rewrite those
                else -> out.write(b, p, size)
            }
            p += size
        }
        return out.toByteArray()
    }

    /** The `hdlr` handler_type of the track subtree at [from,to) ("vide", "soun", or anything else). */
    private fun handler(b: ByteArray, from: Int, to: Int): String? {
        var p = from
        while (p + 8 <= to) {
            val size = u32(b, p).toInt()
            if (size < 8 || p + size > to) return null
            val t = String(b, p + 4, 4, Charsets.ISO_8859_1)
            if (t == "mdia") return handler(b, p + 8, p + size) // hdlr sits inside mdia
            // hdlr: 8-byte header, 4-byte version and flags, 4-byte pre_defined, then handler_type
            // at byte 16.
            if (t == "hdlr") return if (size >= 20) String(b, p + 16, 4, Charsets.ISO_8859_1) else null
            p += size
        }
        return null
    }

    /** sample_entry fourcc of the first track description inside a trak's mdia/minf/stbl. */
    private fun codec(b: ByteArray, from: Int, to: Int): String? {
        var p = from
        while (p + 8 <= to) {
            val size = u32(b, p).toInt()
            if (size < 8 || p + size > to) return null
            when (String(b, p + 4, 4, Charsets.ISO_8859_1)) {
                "mdia", "minf", "stbl" -> return codec(b, p + 8, p + size)
                "stsd" -> return if (size >= 24) String(b, p + 20, 4, Charsets.ISO_8859_1) else null
            }
            p += size
        }
        return null
    }

    /**
     * Always writes a compact 32-bit header, so a body must fit in an Int.
     */
    private fun box(type: String, body: ByteArray): ByteArray =
        java.nio.ByteBuffer.allocate(8 + body.size).putInt(8 + body.size)
            .put(type.toByteArray(Charsets.ISO_8859_1)).put(body).array()

    private fun patchOffsets(b: ByteArray, from: Int, to: Int, shift: (Long) -> Long) {
        var p = from
        while (p + 8 <= to) {
            val size = u32(b, p).toInt()
            if (size < 8 || p + size > to) return
            val type = String(b, p + 4, 4, Charsets.ISO_8859_1)
            when (type) {
                in CONTAINERS -> patchOffsets(b, p + 8, p + size, shift)
                "stco" -> {
                    // stco layout: 8-byte header, 4-byte version and flags, 4-byte entry count,
                    // then 4-byte offsets from byte 16.
                    val n = u32(b, p + 12).toInt()
                    for (i in 0 until n) {
                        val at = p + 16 + i * 4
                        val v = shift(u32(b, at))
                        // A 32-bit stco entry can't hold an offset above 4 GiB.
                        if (v > 0xffffffffL) throw IllegalStateException(zhEn("视频太大，无法处理", "Video too big to process"))
                        java.nio.ByteBuffer.wrap(b, at, 4).putInt(v.toInt())
                    }
                }
                "co64" -> {
                    val n = u32(b, p + 12).toInt()
                    for (i in 0 until n) {
                        val at = p + 16 + i * 8
                        // co64 entries are 8 bytes each and are not range-checked.
                        java.nio.ByteBuffer.wrap(b, at, 8).putLong(shift(java.nio.ByteBuffer.wrap(b, at, 8).long))
                    }
                }
            }
            p += size
        }
    }

    /**
     * Masking keeps the unsigned value, so sizes above 2^31 don't turn negative.
     */
    private fun u32(b: ByteArray, p: Int): Long = (java.nio.ByteBuffer.wrap(b, p, 4).int.toLong()) and 0xffffffffL

    private fun describe(file: ByteArray, t: Box): String {
        if (t.type != "moov") return "${t.type} ${t.size}"
        // list the moov's children with handler types and codecs, e.g. moov 1234 [mvhd, trak(vide):avc1]
        val kids = ArrayList<String>()
        var p = t.start + 8
        while (p + 8 <= t.start + t.size) {
            val size = u32(file, p).toInt()
            if (size < 8 || p + size > t.start + t.size) break
            val ty = String(file, p + 4, 4, Charsets.ISO_8859_1)
            kids.add(if (ty == "trak") {
                val h = handler(file, p + 8, p + size) ?: "?"
                val code = codec(file, p + 8, p + size)?.let { ":$it" } ?: ""
                "trak($h)$code"
            } else ty)
            p += size
        }
        return "moov ${t.size} $kids"
    }


}
