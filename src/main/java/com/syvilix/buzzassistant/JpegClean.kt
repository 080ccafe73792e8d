package com.syvilix.buzzassistant

import java.io.ByteArrayOutputStream

object JpegClean {
    // Returns the JPEG bytes with APPn and COM segments removed (entropy data intact), or null for
    // non-JPEG / truncated input.
    fun clean(b: ByteArray): ByteArray? {
        fun u(i: Int) = b[i].toInt() and 0xff
        if (b.size < 4 || u(0) != 0xff || u(1) != 0xd8) return null
        val out = ByteArrayOutputStream(b.size)
        out.write(0xff); out.write(0xd8)
        var i = 2
        while (i < b.size) {
            if (u(i) != 0xff) return null
            while (i + 1 < b.size && u(i + 1) == 0xff) i += 1 // skip fill bytes
            if (i + 1 >= b.size) return null
            val m = u(i + 1)
            if (m == 0xd9) { out.write(0xff); out.write(0xd9); return out.toByteArray() } // EOI
            // RSTn and TEM markers carry no length field, so only the two marker bytes are
            // skipped.
            if (m in 0xd0..0xd7 || m == 0x01) { i += 2; continue } // standalone marker, no length
            if (i + 3 >= b.size) return null
            val len = (u(i + 2) shl 8) or u(i + 3)
            // The length covers its own two bytes, so below 2 is invalid; past the end means
            // truncated.
            if (len < 2 || i + 2 + len > b.size) return null
            if (m == 0xda) { // SOS: keep header + scan data through all RSTn, up to the next real marker
                var j = i + 2 + len
                while (j < b.size - 1) {
                    // Inside scan data FF00 is a stuffed byte and FFD0 to FFD7 are restart
                    // markers, so neither ends the scan.
                    if (u(j) == 0xff && u(j + 1) != 0x00 && u(j + 1) !in 0xd0..0xd7) break
                    j++
                }
                out.write(b, i, j - i); i = j; continue
            }
            val keep = m !in 0xe0..0xef && m != 0xfe // APPn (EXIF/ICC/...) and COM segments are dropped
            if (keep) out.write(b, i, 2 + len)
            i += 2 + len
        }
        // Also reached when the scan runs to the last byte without any marker after it.
        return null // never reached EOI: truncated
    }
}
