package com.syvilix.buzzassistant.nostr

import java.security.MessageDigest
import java.util.Base64

/** NIP-44 version 2 payload encryption. */
object Nip44 {
  /** Symmetric: both sides get the same key from their own private and the other's public key. */
  fun conversationKey(priv: ByteArray, pub: ByteArray): ByteArray =
    Hkdf.extract("nip44-v2".toByteArray(), ecdhX(priv, pub))

  /** Plaintext must be 1..65535 UTF-8 bytes; callers split larger data into parts. */
  fun encrypt(plaintext: String, conversationKey: ByteArray): String {
    val text = plaintext.toByteArray()
    // NIP-44 limits: empty text is refused, and the length must fit the two-byte prefix.
    require(text.size in 1..65535) { "plaintext size ${text.size}" }
    val nonce = random(32)
    val (key, n12, hmacKey) = messageKeys(conversationKey, nonce)
    // A two-byte big-endian length, then the text, then zeros up to paddedLen. For example, 100
    // bytes give 2 + 128.
    val padded = ByteArray(2 + paddedLen(text.size))
    padded[0] = (text.size ushr 8).toByte()
    padded[1] = text.size.toByte()
    text.copyInto(padded, 2)
    val ct = ChaCha20.xor(key, n12, padded, counter = 0)
    // Layout: version 2, the 32-byte nonce, the ciphertext, and a 32-byte MAC over nonce plus
    // ciphertext.
    return Base64.getEncoder().encodeToString(byteArrayOf(2) + nonce + ct + hmacSha256(hmacKey, nonce + ct))
  }

  /** Throws on any fault: unknown version, size, MAC or padding. */
  fun decrypt(payload: String, conversationKey: ByteArray): String {
    // '#' marks a version that is not base64. 132..87472 is the base64 length of 99..65603 bytes.
    require(!payload.startsWith("#") && payload.length in 132..87472) { "unknown payload" }
    val d = Base64.getDecoder().decode(payload)
    // 99 = 1 + 32 + (2 + 32) + 32 at the smallest; 65603 = 1 + 32 + (2 + 65536) + 32 at the
    // largest.
    require(d.size in 99..65603 && d[0] == 2.toByte()) { "unknown version" }
    val nonce = d.copyOfRange(1, 33)
    val ct = d.copyOfRange(33, d.size - 32)
    val (key, n12, hmacKey) = messageKeys(conversationKey, nonce)
    // The MAC is checked in constant time, before anything is decrypted.
    require(MessageDigest.isEqual(hmacSha256(hmacKey, nonce + ct), d.copyOfRange(d.size - 32, d.size))) { "bad MAC" }
    val padded = ChaCha20.xor(key, n12, ct, counter = 0)
    val len = ((padded[0].toInt() and 0xff) shl 8) or (padded[1].toInt() and 0xff)
    // An exact size match, so both extra and missing padding are refused.
    require(len >= 1 && padded.size == 2 + paddedLen(len)) { "bad padding" }
    return String(padded, 2, len, Charsets.UTF_8)
  }

  /** chacha key(32), chacha nonce(12) and hmac key(32) from one 76-byte HKDF-expand. */
  private fun messageKeys(conversationKey: ByteArray, nonce: ByteArray): Triple<ByteArray, ByteArray, ByteArray> {
    // 76 = 32 key + 12 nonce + 32 HMAC key.
    val k = Hkdf.expand(conversationKey, nonce, 76)
    return Triple(k.copyOfRange(0, 32), k.copyOfRange(32, 44), k.copyOfRange(44, 76))
  }

  /** Hides the exact length: at least 32, then steps of 1/8 of the next power of two (32 up to 256). */
  private fun paddedLen(len: Int): Int {
    if (len <= 32) return 32
    // For example, len 300: highestOneBit(299) = 256 and shifting gives 512, so the chunk is 64
    // and the result is 64 × 5 = 320.
    val nextPower = Integer.highestOneBit(len - 1) shl 1
    val chunk = if (nextPower <= 256) 32 else nextPower / 8
    return chunk * ((len - 1) / chunk + 1)
  }
}
