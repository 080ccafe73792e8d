package com.syvilix.buzzassistant.nostr

import java.security.MessageDigest
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

/**
 * A new MessageDigest each call, since an instance holds state between updates.
 */
fun sha256(b: ByteArray): ByteArray = MessageDigest.getInstance("SHA-256").digest(b)

// Own JVM name: both forms would otherwise compile to the same static sha256([B)[B.
@JvmName("sha256Of")
fun ByteArray.sha256(): ByteArray = sha256(this)

/**
 * A new Mac each call, for the same reason as sha256.
 */
internal fun hmacSha256(key: ByteArray, data: ByteArray): ByteArray =
  Mac.getInstance("HmacSHA256").run { init(SecretKeySpec(key, "HmacSHA256")); doFinal(data) }
