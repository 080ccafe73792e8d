package com.syvilix.buzzassistant.nostr

import javax.crypto.Cipher
import javax.crypto.spec.ChaCha20ParameterSpec
import javax.crypto.spec.SecretKeySpec

/** RFC 8439 ChaCha20 (12-byte nonce, 32-bit block counter) on the JDK cipher. */
object ChaCha20 {
  /** [data] XOR the keystream from block [counter]; returns a new array. */
  fun xor(key: ByteArray, nonce: ByteArray, data: ByteArray, counter: Int): ByteArray =
    // A fresh Cipher in DECRYPT_MODE: the JDK refuses to reuse a key and nonce in ENCRYPT_MODE, and XOR is
    // the same either way.
    Cipher.getInstance("ChaCha20").run {
      // The counter is the starting block, not a byte offset; Nip44 passes 0.
      init(Cipher.DECRYPT_MODE, SecretKeySpec(key, "ChaCha20"), ChaCha20ParameterSpec(nonce, counter))
      doFinal(data)
    }
}

/**
 * Little-endian read: bytes 01 02 03 04 give 0x04030201. Masking with 0xff stops negative bytes
 * from sign-extending.
 */
internal fun le32(b: ByteArray, off: Int): Int =
  (b[off].toInt() and 0xff) or ((b[off + 1].toInt() and 0xff) shl 8) or
    ((b[off + 2].toInt() and 0xff) shl 16) or ((b[off + 3].toInt() and 0xff) shl 24)

/**
 * The inverse of le32: the low byte goes first.
 */
internal fun put32(out: ByteArray, off: Int, v: Int) {
  for (i in 0 until 4) out[off + i] = (v ushr (8 * i)).toByte()
}
