/*
 * Text codecs for keys. Hex maps bytes to lowercase hex through the JDK HexFormat. Bech32 packs
 * bytes into 5-bit values written from a 32-letter alphabet after the prefix and a '1', then adds
 * a six-letter checksum. Nip19 turns an nsec string into Keys by Bech32-decoding it with the
 * "nsec" prefix. Decoding checks the prefix and the checksum before regrouping, so a mistyped
 * string throws rather than giving another key.
 */
package com.syvilix.buzzassistant.nostr

import java.util.HexFormat

/** Lowercase hex: relays, NIP-98 and Blossom compare it as text. */
object Hex {
  fun encode(b: ByteArray): String = HexFormat.of().formatHex(b)

  /** Throws on odd length or a non-hex character. */
  fun decode(s: String): ByteArray = HexFormat.of().parseHex(s)
}

/** BIP-173 bech32, without its 90-character cap: an ncryptsec is 162 characters. */
object Bech32 {
  private const val CHARSET = "qpzry9x8gf2tvdw0s3jn54khce6mua7l"
  private val GEN = intArrayOf(0x3b6a57b2, 0x26508e6d, 0x1ea119fa, 0x3d4233dd, 0x2a1462b3)

  fun encode(hrp: String, data: ByteArray): String {
    val values = regroup(data.map { it.toInt() and 0xff }, 8, 5, pad = true)
    // Six zeros stand where the checksum will go, and xor 1 is the constant that decode expects
    // polymod to return.
    val mod = polymod(hrpExpand(hrp) + values + List(6) { 0 }) xor 1
    val checksum = List(6) { (mod ushr (5 * (5 - it))) and 31 }
    return hrp + "1" + (values + checksum).joinToString("") { CHARSET[it].toString() }
  }

  /** Throws unless [s] carries the expected [hrp] and a valid checksum. */
  fun decode(hrp: String, s: String): ByteArray {
    val lower = s.lowercase()
    // The last '1' is the separator, because the alphabet itself has no '1'.
    val sep = lower.lastIndexOf('1')
    require(sep >= 0 && lower.substring(0, sep) == hrp) { "not $hrp" }
    val values = lower.substring(sep + 1).map { c -> CHARSET.indexOf(c).also { require(it >= 0) { "bad char $c" } } }
    require(values.size >= 6 && polymod(hrpExpand(hrp) + values) == 1) { "bad checksum" }
    return regroup(values.dropLast(6), 5, 8, pad = false).map { it.toByte() }.toByteArray()
  }

  private fun hrpExpand(hrp: String) = hrp.map { it.code ushr 5 } + 0 + hrp.map { it.code and 31 }

  private fun polymod(values: List<Int>): Int {
    var chk = 1
    for (v in values) {
      val top = chk ushr 25
      chk = ((chk and 0x1ffffff) shl 5) xor v
      for (i in 0 until 5) if ((top ushr i) and 1 == 1) chk = chk xor GEN[i]
    }
    return chk
  }

  /**
   * For example, 32 bytes are 256 bits: 51 full 5-bit values, plus 1 leftover bit padded into a
   * 52nd. The 0xfff mask keeps only the bits still pending, which stay within 12.
   */
  private fun regroup(data: List<Int>, from: Int, to: Int, pad: Boolean): List<Int> {
    var acc = 0
    var bits = 0
    val out = ArrayList<Int>()
    for (v in data) {
      acc = ((acc shl from) or v) and 0xfff
      bits += from
      while (bits >= to) {
        bits -= to
        out += (acc ushr bits) and ((1 shl to) - 1)
      }
    }
    if (pad) {
      if (bits > 0) out += (acc shl (to - bits)) and ((1 shl to) - 1)
    } else require(bits < from && (acc shl (to - bits)) and ((1 shl to) - 1) == 0) { "bad padding" }
    return out
  }
}

object Nip19 {
  fun keysFromNsec(nsec: String): Keys = Keys(Bech32.decode("nsec", nsec))
}
