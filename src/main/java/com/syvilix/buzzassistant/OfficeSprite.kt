package com.syvilix.buzzassistant

import java.io.ByteArrayOutputStream
import java.util.zip.CRC32
import java.util.zip.Deflater
import kotlin.math.abs

/**
 * Cuts a sprite sheet out of finished pictures.
 *
 * Every frame sits on plain (usually transparent) background with space between frames.
 * Each band of figures across a picture is one row of frames, read left to right.
 *
 * Background is found with a flood fill from the border when the picture is opaque, or
 * from the alpha channel otherwise. The figures are then packed into one atlas, one row
 * per found row, and [side] hands the rows to the actions of [Office.Row].
 *
 * Pure Kotlin, only into a PNG with [java.util.zip].
 */
object OfficeSprite {

    /** An image, one [android.graphics.Color] int per pixel. */
    class Img(val w: Int, val h: Int, val px: IntArray) {
        init { require(w > 0 && h > 0 && px.size == w * h) { "bad image ${w}×${h}" } }
    }

    /** A rectangle of pixels. */
    data class Box(val x: Int, val y: Int, val w: Int, val h: Int)

    /** The atlas, and the frame rectangles on it, row by row. */
    class Sheet(val atlas: Img, val rows: List<List<Box>>, val notes: List<String> = emptyList())

    /** Two colours this close are the same paper. Summed absolute RGB difference. */
    const val TOLERANCE = 60

    /** A group with fewer non-background pixels than this is dust, not a frame. */
    const val MIN_AREA = 12

    /** The largest side a picture may be. */
    const val MAX_SIDE = 4096

    /** Fewer frames than this in a row cannot animate. */
    const val MIN_FRAMES = 2

    /** How many frames a row keeps. */
    const val MAX_FRAMES = 12

    /** Alpha below this counts as empty background. */
    private const val CLEAR = 16

    /** Which pixels are background, for one picture. */
    fun background(img: Img): BooleanArray {
        val w = img.w; val h = img.h; val px = img.px
        val border = ArrayList<Int>()
        for (x in 0 until w) { border.add(px[x]); border.add(px[(h - 1) * w + x]) }
        for (y in 0 until h) { border.add(px[y * w]); border.add(px[y * w + w - 1]) }
        // The border counts both ends of every row and column, so corners count twice; a border at
        // least half see-through skips the flood fill and uses alpha alone.
        if (border.count { it ushr 24 < CLEAR } * 2 < border.size) {
            // Mostly opaque border on a mostly opaque picture: the paper is the border's most
            // common colour, flooded in from the border so it stops where a figure starts.
            if (px.count { it ushr 24 < CLEAR } * 10 < px.size) {
                // Ties between equally common border colours go to whichever maxByOrNull meets
                // first; the border is never empty since w and h are at least 1.
                val bg = border.groupingBy { it }.eachCount().maxByOrNull { it.value }!!.key
                val out = BooleanArray(px.size)
                // Each pixel enters the queue at most once because push marks it before queueing,
                // so px.size slots always suffice.
                val queue = IntArray(px.size)
                var head = 0; var tail = 0
                fun push(i: Int) { if (!out[i] && near(bg, px[i])) { out[i] = true; queue[tail++] = i } }
                for (x in 0 until w) { push(x); push((h - 1) * w + x) }
                for (y in 0 until h) { push(y * w); push(y * w + w - 1) }
                while (head < tail) {
                    val cur = queue[head++]
                    val x = cur % w
                    if (x > 0) push(cur - 1)
                    if (x < w - 1) push(cur + 1)
                    // cur >= w means not the top row; cur < px.size - w means not the bottom row,
                    // so no step wraps or leaves the array.
                    if (cur >= w) push(cur - w)
                    if (cur < px.size - w) push(cur + w)
                }
                return out
            }
        }
        // Otherwise only what is see-through is background.
        return BooleanArray(px.size) { px[it] ushr 24 < CLEAR }
    }

    /**
     * The groups in a run of "is there anything here?" counts, as ranges. Gaps of up to two
     * empty slots stay inside a group; groups with less than [MIN_AREA] in them are dropped.
     */
    private fun runs(n: Int, has: (Int) -> Int): List<IntRange> {
        val out = ArrayList<IntRange>()
        var start = -1; var last = -1; var area = 0
        for (i in 0 until n) {
            val c = has(i)
            if (c == 0) continue
            // A gap of one or two empty slots keeps the group open; three or more closes it, e.g.
            // hits at 4 and 7 split, at 4 and 6 join.
            if (start >= 0 && i - last > 2) {
                if (area >= MIN_AREA) out.add(start..last)
                start = -1
            }
            // Area restarts with each group, so dust is judged per group, not across the whole
            // run.
            if (start < 0) { start = i; area = 0 }
            last = i; area += c
        }
        if (start >= 0 && area >= MIN_AREA) out.add(start..last)
        return out
    }

    /** The frames of one image: rows of figures, each row's frames left to right. */
    fun frames(img: Img, bg: BooleanArray = background(img)): List<List<Box>> {
        val w = img.w; val h = img.h
        fun transparent(x: Int, y: Int) = bg[y * w + x]
        val bands = runs(h) { y -> (0 until w).count { x -> !transparent(x, y) } }
        return bands.map { band ->
            runs(w) { x -> (band.first..band.last).count { y -> !transparent(x, y) } }
                .map { cols ->
                    // The box of what is really there, not of the guess.
                    var t = band.last; var b = band.first; var l = cols.first; var r = cols.last
                    for (y in band.first..band.last) for (x in cols.first..cols.last)
                        if (!transparent(x, y)) { if (y < t) t = y; if (y > b) b = y }
                    Box(l, t, r - l + 1, b - t + 1)
                }
        }.filter { it.isNotEmpty() }
    }

    private fun near(bg: Int, c: Int): Boolean {
        if (c ushr 24 < CLEAR) return true // already empty
        return abs(((c shr 16) and 0xFF) - ((bg shr 16) and 0xFF)) +
               abs(((c shr 8) and 0xFF) - ((bg shr 8) and 0xFF)) +
               abs((c and 0xFF) - (bg and 0xFF)) <= TOLERANCE
    }

    /**
     * Cut the figures out of these pictures and pack them into one atlas.
     * Every picture's rows are taken in order, one after another, each row's frames left to right.
     */
    fun cut(images: List<Img>): Sheet {
        require(images.isNotEmpty()) { zhEn("没有选图", "No picture chosen") }
        val notes = ArrayList<String>()
        for (img in images) {
            require(img.w <= MAX_SIDE && img.h <= MAX_SIDE) {
                zhEn("图太大（${img.w}×${img.h}），一边最多 $MAX_SIDE 像素",
                     "The picture is too big (${img.w}×${img.h}); at most $MAX_SIDE pixels a side")
            }
        }
        // Backgrounds are kept because packing below reads the same masks to leave background
        // pixels at zero.
        val bgs = images.map { background(it) } // the flood fill is O(w·h); do each once
        // Each frame carries the index of its picture so packing can read pixels from the right
        // source.
        val rows = images.indices.flatMap { k -> frames(images[k], bgs[k]).map { row -> row.map { k to it } } }
        require(rows.isNotEmpty()) {
            zhEn("图里找不到人物：要透明底或白底，人物之间留空", "No figure found: use a transparent or white background with space between the figures")
        }
        val shown = rows.mapIndexed { i, row ->
            if (row.size > MAX_FRAMES) {
                notes.add(zhEn("第 ${i + 1} 行有 ${row.size} 格，只用前 $MAX_FRAMES 格",
                               "Row ${i + 1} has ${row.size} frames; only the first $MAX_FRAMES are used"))
            }
            if (row.size < MIN_FRAMES) {
                notes.add(zhEn("第 ${i + 1} 行只有 ${row.size} 格，动不起来", "Row ${i + 1} has only ${row.size} frame, it won't move"))
            }
            // Rows below MIN_FRAMES are kept with a note rather than dropped, so row numbers in
            // notes match what was found.
            row.take(MAX_FRAMES)
        }
        if (shown.size != Office.Row.entries.size) {
            notes.add(zhEn("找到 ${shown.size} 行（应该是 5 行），请看下面每一行派给哪个动作",
                           "Found ${shown.size} rows (5 expected); check which move each row is for below"))
        }
        // Pack: each found row is one atlas row, frames side by side with [pad] between;
        // a row is as tall as its tallest figure.
        val pad = 1
        // Each frame reserves pad pixels after it, so a row with frames 10 and 20 wide needs 32
        // columns.
        val cellW = shown.map { row -> row.sumOf { it.second.w + pad } }
        val cellH = shown.map { row -> row.maxOf { it.second.h } }
        val W = cellW.maxOf { it }
        // Every row, the last included, adds pad below it, so the atlas may end with an unused
        // line.
        val H = cellH.sumOf { it + pad }
        val px = IntArray(W * H)
        var y0 = 0
        val boxes = shown.mapIndexed { ri, row ->
            var x0 = 0
            val out = row.map { (k, box) ->
                val src = images[k]; val b = bgs[k]
                for (y in 0 until box.h) for (x in 0 until box.w) {
                    val p = (box.y + y) * src.w + box.x + x
                    // Background pixels stay zero, which is fully transparent, even when the
                    // picture had an opaque paper colour.
                    if (!b[p]) px[(y0 + y) * W + x0 + x] = src.px[p]
                }
                Box(x0, y0, box.w, box.h).also { x0 += box.w + pad }
            }
            y0 += cellH[ri] + pad
            out
        }
        return Sheet(Img(W, H, px), boxes, notes)
    }

    /**
     * The action each found row starts out assigned to, in [Office.Row] order; rows past
     * the last action get none.
     */
    fun defaultActs(rows: Int): List<Office.Row?> =
        List(rows) { Office.Row.entries.getOrNull(it) }

    /**
     * The [Office.Side] for these rows, each row given to the action [acts] names for it.
     * Actions no row was given stay empty. Without a walk the run stands in, and without
     * either every frame counts for the height. Null when no action got a row.
     */
    fun side(rows: List<List<Box>>, acts: List<Office.Row?>): Office.Side? {
        // A row index that acts does not name, or an act past the found rows, leaves that action
        // with no frames.
        val fed = Office.Row.entries.map { r -> rows.getOrNull(acts.indexOf(r)) ?: emptyList() }
        val flat = fed.flatten()
        if (flat.isEmpty()) return null
        val groups = Office.Row.entries.mapIndexed { i, r -> Office.Group(r.label, fed[i].size) }
        // starts holds running frame totals, e.g. rows of 4, 0, 3 give 0, 4, 4, 7, so action i
        // owns flat indices starts[i] until starts[i+1].
        val starts = fed.runningFold(0) { n, row -> n + row.size }
        fun side(r: Office.Row) = (starts[r.ordinal] until starts[r.ordinal + 1]).toList()
        val walk = side(Office.Row.WALK).ifEmpty { side(Office.Row.RUN) }
        // With neither walk nor run, frame 0 stands in, which exists because flat is not empty
        // here.
        val sit = listOf(walk.firstOrNull() ?: 0) // standing still is the first walk frame
        // foot is the tallest walk frame, or the tallest of all frames when there is no walk or
        // run.
        val foot = walk.ifEmpty { flat.indices.toList() }.maxOf { flat[it].h }
        // Per frame: x, y, w, h, then the anchor at the middle of the bottom edge.
        val boxes = IntArray(6 * flat.size) { n ->
            val b = flat[n / 6]
            when (n % 6) { 2 -> b.w; 3 -> b.h; 4 -> b.w / 2; 5 -> b.h; else -> 0 } // feet at the bottom of the box
        }
        flat.forEachIndexed { i, b -> boxes[6 * i] = b.x; boxes[6 * i + 1] = b.y }
        return Office.Side(foot, groups, sit, walk.ifEmpty { sit }, boxes, true)
    }

    /** Encode an image as PNG. */
    fun png(img: Img): ByteArray {
        // Each scanline is one filter byte then four bytes per pixel, e.g. a 3 wide image takes 13
        // bytes a line.
        val raw = ByteArray((img.w * 4 + 1) * img.h)
        var o = 0
        for (y in 0 until img.h) {
            raw[o++] = 0 // no filter
            for (x in 0 until img.w) {
                val c = img.px[y * img.w + x]
                // ARGB ints are reordered to RGBA bytes as PNG truecolour with alpha expects.
                raw[o++] = (c shr 16).toByte()
                raw[o++] = (c shr 8).toByte()
                raw[o++] = c.toByte()
                raw[o++] = (c ushr 24).toByte()
            }
        }
        val deflater = Deflater(Deflater.BEST_COMPRESSION)
        val z = ByteArrayOutputStream()
        deflater.setInput(raw); deflater.finish()
        val buf = ByteArray(65536)
        // Deflate may need several passes when output exceeds the buffer, so it loops until
        // finished.
        while (!deflater.finished()) z.write(buf, 0, deflater.deflate(buf))
        deflater.end()

        val out = ByteArrayOutputStream()
        out.write(byteArrayOf(0x89.toByte(), 'P'.code.toByte(), 'N'.code.toByte(), 'G'.code.toByte(), '\r'.code.toByte(), '\n'.code.toByte(), 0x1A, '\n'.code.toByte()))
        fun int(v: Int) = byteArrayOf((v ushr 24).toByte(), (v ushr 16).toByte(), (v ushr 8).toByte(), v.toByte())
        fun chunk(type: String, data: ByteArray) {
            out.write(int(data.size)); val t = type.toByteArray(Charsets.US_ASCII); out.write(t); out.write(data)
            // The PNG CRC covers the chunk type and data but not the length.
            val crc = CRC32().apply { update(t); update(data) }
            out.write(int(crc.value.toInt()))
        }
        // Bit depth 8, colour type 6 for RGBA, then default compression, filter and no interlace.
        chunk("IHDR", int(img.w) + int(img.h) + byteArrayOf(8, 6, 0, 0, 0))
        chunk("IDAT", z.toByteArray())
        chunk("IEND", ByteArray(0))
        return out.toByteArray()
    }
}
