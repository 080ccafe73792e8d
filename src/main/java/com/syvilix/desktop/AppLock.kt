package com.syvilix.desktop

import com.syvilix.buzzassistant.nostr.Hex
import kotlinx.coroutines.flow.MutableStateFlow

/** An app-level PIN gate. We ask for it; we don't remember it — only a salted hash of it. */
class AppLock(private val prefs: Prefs) {
    /** Is a PIN set at all (otherwise there's nothing to gate behind)? */
    val enabled: Boolean get() = prefs.string("lock_pin") != null

    /** True while the app is behind the lock screen. */
    val locked = MutableStateFlow(enabled)

    /** Set or clear the PIN. `null` clears it. */
    fun setPin(pin: String?) {
        if (pin == null) {
            prefs.put("lock_pin", null)
            locked.value = false
        } else {
            // A fresh random salt on each set, so the same PIN stores differently each time.
            val salt = ByteArray(16).also { java.security.SecureRandom().nextBytes(it) }
            prefs.put("lock_pin", "${Hex.encode(salt)}:${Hex.encode(hash(pin, salt))}")
        }
    }

    /** Try an attempt; a match opens the app. Constant-time compare of the hashes. */
    fun unlock(pin: String): Boolean {
        // With no PIN stored, any attempt opens the app.
        val stored = prefs.string("lock_pin") ?: return true.also { locked.value = false }
        // Stored as "saltHex:hashHex"; the salt is split off to rehash the attempt.
        val salt = Hex.decode(stored.substringBefore(':'))
        val ok = java.security.MessageDigest.isEqual(
            hash(pin, salt), Hex.decode(stored.substringAfter(':')),
        )
        if (ok) locked.value = false
        return ok
    }

    /** Lock now. A no-op when no PIN is set. */
    fun lockNow() {
        if (enabled) locked.value = true
    }

    /**
     * PBKDF2-SHA256, 120,000 rounds, 256-bit output; changing any of these invalidates every
     * stored PIN.
     */
    private fun hash(pin: String, salt: ByteArray): ByteArray =
        javax.crypto.SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
            .generateSecret(javax.crypto.spec.PBEKeySpec(pin.toCharArray(), salt, 120_000, 256))
            .encoded
}
