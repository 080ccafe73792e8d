package com.syvilix.desktop

import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.io.File
import kotlin.math.abs

/** A finished take: the WAV to send, or the reason there is none. */
data class VoiceTake(val file: File?, val blocked: String?)

/**
 * Voice messages: the folder the takes live in, the WAV they are recorded as (16-bit mono
 * 44.1 kHz PCM), and the MP4 clip that is sent, since the relay takes recordings as MP4.
 */
object Voice {
    private const val RATE = 44100
    /**
     * 44 bytes: the 12-byte RIFF header, the 8-byte fmt header with its 16-byte body, and the
     * 8-byte data header.
     */
    private const val HEADER = 44

    /** "voice" is one of the chat files that signing out wipes. */
    val dir = File(dataDir, "voice")

    /** Drops takes and clips older than a day, left behind by sends that never finished. */
    fun sweep() {
        // 86,400,000 ms = 24 × 60 × 60 × 1000, one day.
        val old = System.currentTimeMillis() - 86_400_000L
        // listFiles is null when the folder is missing, so nothing happens; failed deletes are
        // ignored.
        dir.listFiles()?.filter { it.lastModified() < old }?.forEach { it.delete() }
    }

    /** The WAV header for [pcmBytes] bytes of samples. */
    fun wavHeader(pcmBytes: Long): ByteArray {
        val b = ByteArrayOutputStream(HEADER)
        fun text(s: String) = b.write(s.toByteArray(Charsets.US_ASCII))
        fun le(v: Long, n: Int) = repeat(n) { b.write((v shr (8 * it)).toInt() and 0xff) }
        // The RIFF size counts everything after its first 8 bytes: 4 for "WAVE", 24 for fmt and 8
        // for the data header, 36 in all, plus the samples.
        text("RIFF"); le(36 + pcmBytes, 4); text("WAVE")
        // fmt: size 16, format 1 (PCM), 1 channel, the rate, 88,200 bytes a second (44,100 × 2),
        // 2-byte frames, 16 bits.
        text("fmt "); le(16, 4); le(1, 2); le(1, 2); le(RATE.toLong(), 4); le(RATE * 2L, 4); le(2, 2); le(16, 2)
        text("data"); le(pcmBytes, 4)
        return b.toByteArray()
    }

    /** The largest sample size in the first [n] bytes of little-endian 16-bit samples. */
    fun peak(buf: ByteArray, n: Int): Int {
        var p = 0
        // An odd last byte is skipped; n of 0 or 1 gives 0.
        for (i in 0 until n - 1 step 2) {
            // toShort keeps the sign, and abs is taken on the Int, so -32768 gives 32768 and the
            // result lies in 0..32768.
            val s = abs(((buf[i + 1].toInt() shl 8) or (buf[i].toInt() and 0xff)).toShort().toInt())
            if (s > p) p = s
        }
        return p
    }

    /**
     * The take as an MP4 clip with one sound track holding the same samples ("sowt": signed
     * little-endian 16-bit PCM), index first so it plays while it downloads. The length comes
     * from the file, not the header, because a stop may return before the header is rewritten.
     */
    fun toClip(wav: File): Result<File> = runCatching {
        // Clearing the low bit keeps whole 16-bit samples: a 1,045-byte file gives 1,001, then
        // 1,000.
        val pcm = (wav.length() - HEADER).coerceAtLeast(0) and 1L.inv()
        // runCatching turns this into a failed Result.
        require(pcm > 0) { com.syvilix.buzzassistant.zhEn("录音是空的", "The recording is empty") }
        val frames = pcm / 2
        val ftyp = box("ftyp") { ascii("isom"); writeInt(512); ascii("isomiso2mp41") }
        // Built only to learn its size. The size does not depend on the offset, so the real index
        // is the same length.
        val firstMoov = moov(frames, 0)
        val out = File(dir, wav.nameWithoutExtension + ".mp4")
        DataOutputStream(out.outputStream().buffered(1 shl 16)).use { o ->
            o.write(ftyp)
            // Samples start after ftyp, the index and mdat's 8-byte header.
            o.write(moov(frames, ftyp.size + firstMoov.size + 8L))
            // mdat's size counts its own 8-byte header.
            o.writeInt((pcm + 8).toInt()); o.ascii("mdat")
            wav.inputStream().use { i -> i.skipNBytes(HEADER.toLong()); copy(i, o, pcm) }
        }
        out
    }

    private fun copy(i: java.io.InputStream, o: java.io.OutputStream, n: Long) {
        val buf = ByteArray(1 shl 16)
        var left = n
        while (left > 0) {
            // Reads no more than what is left, and stops at end of stream.
            val r = i.read(buf, 0, minOf(buf.size.toLong(), left).toInt())
            if (r < 0) break
            o.write(buf, 0, r); left -= r
        }
    }

    /** The index: one track, one chunk at [at] holding every sample (a sample is one frame). */
    private fun moov(frames: Long, at: Long): ByteArray {
        // Integer milliseconds: 44,100 frames give 1000, and 22,050 give 500.
        val ms = frames * 1000 / RATE
        // The identity matrix: 1.0 as 16.16 fixed point for the scale, and 1.0 as 2.30 in the last
        // cell.
        val matrix = intArrayOf(0x10000, 0, 0, 0, 0x10000, 0, 0, 0, 0x40000000)
        return box("moov") {
            write(box("mvhd") {
                // Version and flags, both times 0, a timescale of 1000, so the duration is in ms.
                writeInt(0); writeInt(0); writeInt(0); writeInt(1000); writeInt(ms.toInt())
                // A rate of 1.0 (16.16) and a volume of 1.0 (8.8), then 10 reserved bytes.
                writeInt(0x10000); writeShort(0x100); write(ByteArray(10)); matrix.forEach(::writeInt)
                // 24 reserved bytes, then 2 as the next free track id, since the only track is 1.
                write(ByteArray(24)); writeInt(2)
            })
            write(box("trak") {
                write(box("tkhd") {
                    // Flags 3 mark the track enabled and in the movie; its id is 1.
                    writeInt(3); writeInt(0); writeInt(0); writeInt(1); writeInt(0); writeInt(ms.toInt())
                    write(ByteArray(8)); writeShort(0); writeShort(0); writeShort(0x100); writeShort(0)
                    matrix.forEach(::writeInt); writeInt(0); writeInt(0)
                })
                write(box("mdia") {
                    // The timescale is the sample rate, so the duration is counted in frames.
                    write(box("mdhd") { writeInt(0); writeInt(0); writeInt(0); writeInt(RATE); writeInt(frames.toInt()); writeShort(0x55C4); writeShort(0) })
                    write(box("hdlr") { writeInt(0); writeInt(0); ascii("soun"); write(ByteArray(12)); ascii("SoundHandler"); writeByte(0) })
                    write(box("minf") {
                        write(box("smhd") { writeInt(0); writeInt(0) })
                        write(box("dinf") { write(box("dref") { writeInt(0); writeInt(1); write(box("url ") { writeInt(1) }) }) })
                        write(box("stbl") {
                            write(box("stsd") {
                                writeInt(0); writeInt(1)
                                write(box("sowt") {
                                    write(ByteArray(6)); writeShort(1); writeShort(0); writeShort(0); writeInt(0)
                                    // 1 channel of 16 bits, and the rate as 16.16 fixed point.
                                    writeShort(1); writeShort(16); writeShort(0); writeShort(0); writeInt(RATE shl 16)
                                })
                            })
                            // One run: frames samples, each lasting 1 tick of 1/44,100 s.
                            write(box("stts") { writeInt(0); writeInt(1); writeInt(frames.toInt()); writeInt(1) })
                            // Every frame sits in the single chunk.
                            write(box("stsc") { writeInt(0); writeInt(1); writeInt(1); writeInt(frames.toInt()); writeInt(1) })
                            // Every sample is a fixed 2 bytes, so no size table follows.
                            write(box("stsz") { writeInt(0); writeInt(2); writeInt(frames.toInt()) })
                            // A 32-bit offset to that single chunk.
                            write(box("stco") { writeInt(0); writeInt(1); writeInt(at.toInt()) })
                        })
                    })
                })
            })
        }
    }

    private fun DataOutputStream.ascii(s: String) = write(s.toByteArray(Charsets.US_ASCII))

    /**
     * The size field counts the body plus the 4-byte size and 4-byte type.
     */
    private fun box(type: String, body: DataOutputStream.() -> Unit): ByteArray {
        val inner = ByteArrayOutputStream().also { DataOutputStream(it).body() }.toByteArray()
        return ByteArrayOutputStream(inner.size + 8).also { b ->
            DataOutputStream(b).apply { writeInt(inner.size + 8); ascii(type); write(inner) }
        }.toByteArray()
    }
}
