// Stand-in for Windows' DPAPI as jna-platform's Crypt32Util offers it (CryptProtectData /
// CryptUnprotectData), for running the program and its tests off Windows. It stands ahead of
// jna-platform on the class path (test classes come first; see the README), so desktop/Vault.kt runs
// unchanged. Sealing is AES-GCM under a key kept in the user's home (~/.dpapi-standin.key, readable
// by this user only) with the entropy as associated data, so a blob opens only for this user and
// the given entropy, as with DPAPI.
package com.sun.jna.platform.win32

import java.io.File
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

object Crypt32Util {
    private fun userKey(): SecretKeySpec {
        val f = File(System.getProperty("user.home"), ".dpapi-standin.key")
        if (!f.exists()) {
            f.createNewFile()
            f.setReadable(false, false); f.setReadable(true, true); f.setWritable(false, false); f.setWritable(true, true)
            f.writeBytes(ByteArray(32).also { SecureRandom().nextBytes(it) })
        }
        return SecretKeySpec(f.readBytes(), "AES")
    }

    private fun cipher(mode: Int, iv: ByteArray, entropy: ByteArray?) = Cipher.getInstance("AES/GCM/NoPadding").apply {
        init(mode, userKey(), GCMParameterSpec(128, iv))
        if (entropy != null) updateAAD(entropy)
    }

    /**
     * Flags, description and prompt are ignored here, unlike DPAPI, which honours flags and stores
     * the description.
     */
    @JvmStatic
    fun cryptProtectData(data: ByteArray, entropy: ByteArray?, flags: Int, description: String?, prompt: WinCrypt.CRYPTPROTECT_PROMPTSTRUCT?): ByteArray {
        val iv = ByteArray(12).also { SecureRandom().nextBytes(it) }
        return iv + cipher(Cipher.ENCRYPT_MODE, iv, entropy).doFinal(data)
    }

    @JvmStatic
    fun cryptUnprotectData(data: ByteArray, entropy: ByteArray?, flags: Int, prompt: WinCrypt.CRYPTPROTECT_PROMPTSTRUCT?): ByteArray =
        cipher(Cipher.DECRYPT_MODE, data.copyOf(12), entropy).doFinal(data, 12, data.size - 12)
}
