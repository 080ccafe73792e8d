package com.syvilix.buzzassistant.nostr

import java.text.Normalizer

/** NIP-49 password-encrypted private key (ncryptsec): scrypt, then XChaCha20-Poly1305. */
object Nip49 {
  /**
   * scrypt N = 2^16.
   */
  private const val LOG_N = 16 // the same cost KageLogin's verifier uses
  private const val KEY_SECURITY_UNKNOWN: Byte = 2

  fun encrypt(priv: ByteArray, password: String): String {
    val salt = random(16)
    val nonce = random(24)
    val ad = byteArrayOf(KEY_SECURITY_UNKNOWN)
    val ct = XChaCha20Poly1305.seal(key(password, salt, LOG_N), nonce, priv, ad)
    // 91 bytes: version 2, log N, 16 salt, 24 nonce, 1 ad, then 48 ciphertext (32 key + 16 tag).
    return Bech32.encode("ncryptsec", byteArrayOf(2, LOG_N.toByte()) + salt + nonce + ad + ct)
  }

  /** Throws on a malformed ncryptsec or a wrong password. */
  fun decrypt(ncryptsec: String, password: String): ByteArray {
    val d = Bech32.decode("ncryptsec", ncryptsec)
    // The layout that encrypt writes is exactly 91 bytes long.
    require(d.size == 91 && d[0] == 2.toByte()) { "unknown ncryptsec" }
    // log N is read from the string, so other costs decode too.
    val key = key(password, d.copyOfRange(2, 18), d[1].toInt() and 0xff)
    // The ad byte is authenticated, so changing it makes open fail.
    return XChaCha20Poly1305.open(key, d.copyOfRange(18, 42), d.copyOfRange(43, 91), d.copyOfRange(42, 43))
  }

  /** NFKC first, so the same password typed on another device gives the same bytes. */
  fun passwordBytes(password: String): ByteArray =
    Normalizer.normalize(password, Normalizer.Form.NFKC).toByteArray()

  private fun key(password: String, salt: ByteArray, logN: Int) =
    Scrypt.derive(password = passwordBytes(password), salt = salt, n = 1 shl logN, r = 8, p = 1, dkLen = 32)
}
