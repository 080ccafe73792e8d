/*
 * Key derivation on Bouncy Castle. Hkdf splits HKDF into extract, which turns salt and input into
 * a pseudorandom key, and expand, which stretches that key and info to a chosen length. Derive
 * runs both steps for 32 bytes, while Nip44 calls the two halves separately. Scrypt passes its
 * cost parameters straight to the library.
 */
package com.syvilix.buzzassistant.nostr

import org.bouncycastle.crypto.digests.SHA256Digest
import org.bouncycastle.crypto.generators.HKDFBytesGenerator
import org.bouncycastle.crypto.generators.SCrypt
import org.bouncycastle.crypto.params.HKDFParameters

/** RFC 5869 HKDF-SHA256. */
object Hkdf {
  /** 32 bytes. An empty salt acts as 32 zero bytes (HMAC zero-pads keys), as RFC 5869 asks. */
  fun derive(ikm: ByteArray, salt: ByteArray, info: String): ByteArray =
    expand(extract(salt, ikm), info.toByteArray(), 32)

  internal fun extract(salt: ByteArray, ikm: ByteArray): ByteArray =
    HKDFBytesGenerator(SHA256Digest()).extractPRK(salt, ikm)

  internal fun expand(prk: ByteArray, info: ByteArray, len: Int): ByteArray {
    val g = HKDFBytesGenerator(SHA256Digest())
    g.init(HKDFParameters.skipExtractParameters(prk, info))
    return ByteArray(len).also { g.generateBytes(it, 0, len) }
  }
}

/** RFC 7914 scrypt. */
object Scrypt {
  fun derive(password: ByteArray, salt: ByteArray, n: Int, r: Int, p: Int, dkLen: Int): ByteArray =
    SCrypt.generate(password, salt, n, r, p, dkLen)
}
