package com.syvilix.buzzassistant.nostr

import fr.acinq.secp256k1.Secp256k1
import java.security.SecureRandom

/** A secp256k1 key pair; only this package reads the private key. */
class Keys(internal val priv: ByteArray) {
  /**
   * The no-argument form makes a fresh random key.
   */
  constructor() : this(generatePrivate())

  /** x-only public key: bytes 1..33 of the uncompressed point. */
  val pubkeyHex: String = Hex.encode(Secp256k1.pubkeyCreate(priv).copyOfRange(1, 33))

  /** A fresh array each call, because callers wipe it after use. */
  fun conversationKey(pubHex: String): ByteArray = Nip44.conversationKey(priv, Hex.decode(pubHex))

  /**
   * The raw 32 private bytes, bech32 with the nsec prefix.
   */
  fun nsecBech32(): String = Bech32.encode("nsec", priv)

  companion object {
    fun generatePrivate(): ByteArray {
      // Retries until the bytes form a valid key, that is, nonzero and below the curve order.
      while (true) random(32).let { if (Secp256k1.secKeyVerify(it)) return it }
    }
  }
}

/**
 * One SecureRandom serves every random() call.
 */
private val rng = SecureRandom()

internal fun random(n: Int): ByteArray = ByteArray(n).also { rng.nextBytes(it) }

/**
 * Raw x-coordinate of priv·P for an x-only [pub], unhashed (Secp256k1.ecdh would hash it). Either lift of
 * the x gives the same x, so encrypting to one's own key works.
 */
fun ecdhX(priv: ByteArray, pub: ByteArray): ByteArray =
  Secp256k1.pubKeyTweakMul(byteArrayOf(2) + pub, priv).copyOfRange(1, 33)
