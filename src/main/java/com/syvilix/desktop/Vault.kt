package com.syvilix.desktop

import com.syvilix.buzzassistant.ErrorLog
import com.sun.jna.platform.win32.Crypt32Util
import java.io.File

/**
 * The main private key, sealed to THIS Windows account via DPAPI
 * (Crypt32Util.cryptProtectData, Windows' CryptProtectData over JNA): the blob can
 * only be opened by the same user profile on the same machine. The ONLY thing stored
 * on disk is DPAPI ciphertext; the raw key never lands in a file.
 */
class Vault(dir: File) {
    private val file = File(dir, "main.key")
    // Entropy binds the blob to this app (defense in depth: another app running as the
    // same user would still need to guess it). Not a secret — it ships in the EXE.
    private val entropy = "LucasAI-desktop-main".toByteArray(Charsets.UTF_8)

    /**
     * This only checks that the file exists; it may still fail to decrypt.
     */
    fun has() = file.exists()

    /**
     * Returns null both when no file exists and when decryption fails, so callers cannot tell the
     * two apart.
     */
    fun load(): ByteArray? = if (!file.exists()) null else try {
        // The last argument is the prompt struct (null = no UI prompt).
        Crypt32Util.cryptUnprotectData(file.readBytes(), entropy, 0, null)
    } catch (e: Exception) {
        // Decrypt fails when the Windows account or machine changed — treat as "no identity".
        ErrorLog.write("vault: can't decrypt the key (another Windows account or PC?)", e); null
    }

    fun store(priv: ByteArray) {
        val sealed = Crypt32Util.cryptProtectData(priv, entropy, 0, "Lucas AI", null)
        // The directory is created first because the temp file is written beside main.key.
        file.parentFile.mkdirs()
        // The sealed bytes go to a sibling temp file first and then replace main.key, so main.key
        // is never left holding half-written ciphertext.
        replaceWith(java.io.File(file.parentFile, "main.key.tmp").also { it.writeBytes(sealed) }, file)
    }

    /** Wipe + delete: the file is overwritten with zeros before it is deleted. */
    fun clear() {
        // Zeros are written over the current length before deletion. A missing file skips this,
        // and delete() is then a no-op.
        if (file.exists()) file.writeBytes(ByteArray(file.length().toInt()))
        file.delete()
    }
}
