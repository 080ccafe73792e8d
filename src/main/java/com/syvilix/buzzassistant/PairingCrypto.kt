/*
 * Derives pairing values from a shared secret through HKDF, each under its own info label so the
 * derivations stay separate: a session id, a SAS input mixing in the ECDH result, a six-digit
 * comparison code, and a transcript hash over both public keys.
 */
package com.syvilix.buzzassistant

import com.syvilix.buzzassistant.nostr.Hkdf

object PairingCrypto {

    fun sessionId(secret: ByteArray): ByteArray =
        Hkdf.derive(secret, ByteArray(0), "nostr-pair-session-id")

    fun sasInput(ecdhShared: ByteArray, secret: ByteArray): ByteArray =
        Hkdf.derive(ecdhShared, secret, "nostr-pair-sas-v1")

    /** 比较码：sasInput 前 4 字节大端无符号 mod 1e6，补零 6 位。 */
    fun sasCode(sasInput: ByteArray): String {
        // Masking with 0xFF stops negative bytes from sign-extending; the input needs at least 4
        // bytes.
        val n = ((sasInput[0].toLong() and 0xFF) shl 24) or
            ((sasInput[1].toLong() and 0xFF) shl 16) or
            ((sasInput[2].toLong() and 0xFF) shl 8) or
            (sasInput[3].toLong() and 0xFF)
        // E.g. bytes 00 0F 42 41 give 1000001, which becomes "000001".
        return (n % 1_000_000L).toString().padStart(6, '0')
    }

    /**
     * transcriptHash = HKDF(IKM=sessionId || srcPub || tgtPub || sasInput, salt=secret, info=transcript-v1)
     */
    fun transcriptHash(
        sessionId: ByteArray,
        sourcePub: ByteArray,
        targetPub: ByteArray,
        sasInput: ByteArray,
        secret: ByteArray,
    ): ByteArray = Hkdf.derive(
        ikm = sessionId + sourcePub + targetPub + sasInput,
        salt = secret,
        info = "nostr-pair-transcript-v1",
    )
}
