package com.syvilix.buzzassistant.nostr

import java.math.BigInteger
import java.security.MessageDigest

/**
 * XChaCha20-Poly1305: 24-byte nonce variant of ChaCha20-Poly1305.
 *
 * The first 16 bytes of the 24-byte nonce are fed into HChaCha20 with the key to produce a sub-key,
 * then the last 8 bytes form a 12-byte nonce (4 leading zero bytes + 8) for the standard
 * ChaCha20-Poly1305 AEAD. This gives 192-bit nonces.
 */
object XChaCha20Poly1305 {

  /** @return ciphertext || tag(16) */
  fun seal(key: ByteArray, nonce: ByteArray, plain: ByteArray, ad: ByteArray): ByteArray {
    val (sub, n12) = subkey(key, nonce)
    // Block counter 0 is reserved for the Poly1305 one-time key, so encryption starts at counter
    // 1.
    val c = ChaCha20.xor(sub, n12, plain, counter = 1)
    return c + tag(sub, n12, c, ad)
  }

  /** @return plaintext (throws if tag fails) */
  fun open(key: ByteArray, nonce: ByteArray, sealed: ByteArray, ad: ByteArray): ByteArray {
    require(sealed.size >= 16)
    val (sub, n12) = subkey(key, nonce)
    val c = sealed.copyOfRange(0, sealed.size - 16)
    // Constant-time comparison; the tag is checked before any decryption happens.
    require(MessageDigest.isEqual(tag(sub, n12, c, ad), sealed.copyOfRange(sealed.size - 16, sealed.size))) { "wrong password" }
    return ChaCha20.xor(sub, n12, c, counter = 1)
  }

  private fun subkey(key: ByteArray, nonce: ByteArray): Pair<ByteArray, ByteArray> {
    require(key.size == 32 && nonce.size == 24)
    // Sub-key from HChaCha20 over nonce bytes 0..15; the 12-byte nonce is four zero bytes plus
    // nonce bytes 16..23.
    return hChaCha20(key, nonce.copyOfRange(0, 16)) to ByteArray(4) + nonce.copyOfRange(16, 24)
  }

  private fun tag(key: ByteArray, n12: ByteArray, c: ByteArray, ad: ByteArray): ByteArray {
    // The first 32 keystream bytes at counter 0 become the one-time Poly1305 key.
    val polyKey = ChaCha20.xor(key, n12, ByteArray(32), counter = 0)
    // AEAD construction: ad || pad16 || ciphertext || pad16 || len(ad) || len(ciphertext)
    val mac = ad + pad16(ad) + c + pad16(c) + le64(ad.size.toLong()) + le64(c.size.toLong())
    return poly1305(polyKey, mac)
  }

  /**
   * Zero padding to the next 16-byte boundary; a length of 0 or 32 gives no padding, 20 gives 12.
   */
  private fun pad16(b: ByteArray): ByteArray = ByteArray((16 - b.size % 16) % 16)
  private fun le64(v: Long): ByteArray = ByteArray(8) { (v ushr (8 * it)).toByte() }

  // ===== HChaCha20 =====

  private fun rotl(v: Int, c: Int): Int = (v shl c) or (v ushr (32 - c))
  private fun quarterRound(x: IntArray, a: Int, b: Int, c: Int, d: Int) {
    x[a] += x[b]; x[d] = rotl(x[d] xor x[a], 16)
    x[c] += x[d]; x[b] = rotl(x[b] xor x[c], 12)
    x[a] += x[b]; x[d] = rotl(x[d] xor x[a], 8)
    x[c] += x[d]; x[b] = rotl(x[b] xor x[c], 7)
  }

  /** HChaCha20: 256-bit key + 16-byte nonce16 → 32-byte subkey (state words 0..3 and 12..15). */
  internal fun hChaCha20(key: ByteArray, n16: ByteArray): ByteArray {
    val x = IntArray(16)
    x[0] = 0x61707865; x[1] = 0x3320646e; x[2] = 0x79622d32; x[3] = 0x6b206574
    for (i in 0 until 8) x[4 + i] = le32(key, i * 4)
    for (i in 0 until 4) x[12 + i] = le32(n16, i * 4)
    // Ten double rounds (column then diagonal) make 20 rounds, with no final addition of the input
    // state.
    repeat(10) {
      quarterRound(x, 0, 4, 8, 12); quarterRound(x, 1, 5, 9, 13)
      quarterRound(x, 2, 6, 10, 14); quarterRound(x, 3, 7, 11, 15)
      quarterRound(x, 0, 5, 10, 15); quarterRound(x, 1, 6, 11, 12)
      quarterRound(x, 2, 7, 8, 13); quarterRound(x, 3, 4, 9, 14)
    }
    val out = ByteArray(32)
    for (i in 0 until 4) { put32(out, i * 4, x[i]); put32(out, 16 + i * 4, x[12 + i]) }
    return out
  }

  // ===== Poly1305 =====

  private val P = BigInteger.ONE.shiftLeft(130).subtract(BigInteger.valueOf(5))

  private fun leInt(b: ByteArray): BigInteger = BigInteger(1, b.reversedArray())

  internal fun poly1305(key: ByteArray, msg: ByteArray): ByteArray {
    // Clamps r by clearing the bits the mask leaves zero.
    val r = leInt(key.copyOfRange(0, 16)).and(BigInteger("0ffffffc0ffffffc0ffffffc0fffffff", 16))
    val s = leInt(key.copyOfRange(16, 32))
    var acc = BigInteger.ZERO
    var i = 0
    while (i < msg.size) {
      // Each block, including a short last block, gets a 0x01 byte appended above its top byte
      // before being added.
      val block = msg.copyOfRange(i, minOf(i + 16, msg.size)) + byteArrayOf(1)
      acc = (acc + leInt(block)).multiply(r).mod(P)
      i += 16
    }
    // Only the low 16 bytes of the little-endian sum are kept, which reduces it mod 2^128; missing
    // high bytes become zero.
    var t = (acc + s).toByteArray().reversedArray()
    val out = ByteArray(16)
    for (j in 0 until 16) out[j] = if (j < t.size) t[j] else 0
    return out
  }
}
